"""Writes public.xml: pins every resource (anims and attrs aside) that src/main/res defines to the id the committed
R.java gives it, so the resource APK and R agree. Resources R.java lacks are left to aapt."""
import os
import re
import sys

root = sys.argv[1]
res = os.path.join(root, 'src/main/res')
r_java = open(os.path.join(root, 'src/main/java/com/ixvoro/photo/apps/hair/color/change/R.java')).read()

ids = {}
for kind, body in re.findall(r'class (\w+) \{(.*?)\n    \}', r_java, re.S):
    if kind == 'styleable':
        continue
    for name, value in re.findall(r'int (\w+) = (-?\d+);', body):
        ids[(kind, name)] = int(value)

defined = set()
value_tags = {'string': 'string', 'bool': 'bool', 'color': 'color', 'dimen': 'dimen', 'integer': 'integer',
              'style': 'style', 'attr': 'attr', 'array': 'array', 'string-array': 'array',
              'integer-array': 'array', 'declare-styleable': None}
for folder in sorted(os.listdir(res)):
    kind = folder.split('-')[0]
    path = os.path.join(res, folder)
    for f in sorted(os.listdir(path)):
        text = open(os.path.join(path, f), encoding='utf-8', errors='replace').read() if not f.endswith(('.png', '.jpg', '.ttf', '.otf', '.webp')) else ''
        if kind == 'values':
            for tag, name in re.findall(r'<([\w-]+)\s+name="([^"]+)"', text):
                if tag == 'item':
                    m = re.search(r'<item\s+name="%s"\s+type="(\w+)"|<item\s+type="(\w+)"\s+name="%s"' % (re.escape(name), re.escape(name)), text)
                    if m:
                        defined.add((m.group(1) or m.group(2), name))
                    continue
                t = value_tags.get(tag)
                if t:
                    defined.add((t, name))
            for name in re.findall(r'<attr\s+name="([^":]+)"', text):
                defined.add(('attr', name))
        else:
            defined.add((kind, os.path.splitext(f.split('.')[0])[0]))
        for name in re.findall(r'@\+id/(\w+)', text):
            defined.add(('id', name))

print('<?xml version="1.0" encoding="utf-8"?>\n<resources>')
for (kind, name) in sorted(defined):
    # aapt1 wants attr as the first type, R.java puts anim there (0x7f01) and attr at 0x7f04:
    # neither is pinned. No code reads R.anim; DrawableHighlightView looks its attrs up by name.
    if kind in ('anim', 'attr'):
        continue
    if (kind, name.replace('.', '_')) in ids:
        print('    <public type="%s" name="%s" id="0x%08x"/>' % (kind, name, ids[(kind, name.replace('.', '_'))]))
print('</resources>')
