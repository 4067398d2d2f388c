/*
 * Shows a three-column grid of template images for the current launcher item. An item is chosen
 * either through the button panel listener or through setItemsWithAssetsFolders; that sets
 * currentItem and calls updateAdapter. updateAdapter copies the item's asset folder to app storage
 * and fills files with the absolute paths of the templates. The adapter and the click handler both
 * read files and currentItem. Thumbnails are decoded at a reduced size and cached by path until
 * clearCache recycles them.
 */
package com.ralrevex.panels.fragment.grid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import com.ixvoro.photo.apps.hair.color.change.R;
import com.ralrevex.panels.ButtonPanel;
import com.ralrevex.panels.LauncherItemView;
import com.ralrevex.panels.fragment.IFragmentPanels;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A grid of the template images of one button panel item. The item's assets folder
 * sd/&lt;group&gt;[/&lt;item folder&gt;] is copied to getExternalFilesDir(null)/assets/ so that a tap can
 * hand the services an absolute path. Files derived from a template (-cake, -alpha, -overlay, ...)
 * are copied along but not shown.
 */
public class GridPagerPanel extends GridView implements IFragmentPanels {

    public static interface OnGridItemClickListener {
        /**
         * lock repeats whether the current item was locked when the cell was tapped; item is null
         * while no item is current.
         */
        public void onClick(String absolutePath, LauncherItemView item, boolean lock);
    }

    private static final int COLUMNS = 3;
    /**
     * Name parts that mark a file as derived; isTemplate rejects any name containing one.
     */
    private static final String[] DERIVED = {"-cake.", "_blendeffect.", "-overlay.", "-shadow.", "-alpha.",
            "-mask.", "-ready."};

    /**
     * Group folder given by setPath, read by updateAdapter to build the asset folder path.
     */
    private String path = "";
    private OnGridItemClickListener onGridItemClickListener;
    private LauncherItemView currentItem;
    /**
     * Thumbnail side in pixels, 0 until setItemsWithAssetsFolders. While it is 0, cells fall back
     * to a third of the parent's width and thumbnails are decoded at full size.
     */
    private int cellSize = 0;
    private final List<String> files = new ArrayList<String>();
    /**
     * Keyed by absolute path. A file that decodes to null is stored as null and is decoded again
     * on every later lookup.
     */
    private final Map<String, Bitmap> cache = new HashMap<String, Bitmap>();

    private final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return files.size();
        }

        @Override
        public Object getItem(int position) {
            return files.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses convertView when the grid offers one, so the image and the lock marker must
            // be set on every call, as below.
            View view = convertView != null ? convertView
                    : inflate(getContext(), R.layout.grid_view_image_item, null);
            ImageView image = (ImageView) view.findViewById(R.id.grid_view_image_item_image);
            // square cells; before the grid's container was first laid out its width is not known
            int size = cellSize > 0 ? cellSize : parent.getWidth() / COLUMNS;
            // Only the height is forced; with STRETCH_COLUMN_WIDTH the column sets the width,
            // which keeps cells close to square.
            if (size > 0) image.getLayoutParams().height = size;
            image.setImageBitmap(getThumbnail(files.get(position)));
            // The marker follows the current item as a whole, so every cell of a locked item shows
            // it.
            view.findViewById(R.id.grid_view_image_item_image_lock).setVisibility(
                    currentItem != null && currentItem.locked ? View.VISIBLE : View.GONE);
            return view;
        }
    };

    public GridPagerPanel(Context context) {
        super(context);
        setNumColumns(COLUMNS);
        setStretchMode(STRETCH_COLUMN_WIDTH);
        setAdapter(adapter);
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The entries of files are already absolute paths of the copies made by
                // copyTemplates.
                if (onGridItemClickListener != null)
                    onGridItemClickListener.onClick(files.get(position), currentItem,
                            currentItem != null && currentItem.locked);
            }
        });
    }

    /**
     * The action group, the folder under sd/ the items' folders lie in.
     */
    public void setPath(String group) {
        this.path = group;
    }

    public void setOnGridItemClickListener(OnGridItemClickListener onGridItemClickListener) {
        this.onGridItemClickListener = onGridItemClickListener;
    }

    /**
     * For the button panel: a tapped item's folder is shown, and the grid made visible.
     */
    @Override
    public ButtonPanel.OnItemListener getOnItemListener() {
        return new ButtonPanel.OnItemListener() {
            @Override
            public void onItemClick(LauncherItemView item, String name) {
                // Remembers the tapped item, lists its folder again, and then shows the grid's
                // parent, which must exist by the time an item is tapped.
                currentItem = item;
                updateAdapter();
                ((View) getParent()).setVisibility(View.VISIBLE);
            }
        };
    }

    /**
     * Shows the first item's folder, in cells of a third of width.
     */
    public void setItemsWithAssetsFolders(List<LauncherItemView> items, int width, HorizontalScrollView scrollView, View root) {
        // Set before updateAdapter so that the first thumbnails are already reduced; for example,
        // width 720 gives 240 px cells. items must not be empty, since its first entry is read.
        cellSize = width / COLUMNS;
        currentItem = items.get(0);
        updateAdapter();
    }

    /**
     * Lists (and copies) the current item's folder again.
     */
    public void updateAdapter() {
        // The list is refilled in place because the adapter reads this same list; with no current
        // item the grid becomes empty.
        files.clear();
        if (currentItem != null) {
            String folder = currentItem.getItem().getFolder();
            // For example, path hair with folder short gives sd/hair/short, and an empty folder
            // gives sd/hair.
            files.addAll(copyTemplates("sd/" + path + (folder.equals("") ? "" : "/" + folder)));
        }
        adapter.notifyDataSetChanged();
    }

    private List<String> copyTemplates(String folder) {
        List<String> templates = new ArrayList<String>();
        try {
            File outDir = new File(getContext().getExternalFilesDir(null), "assets/" + folder);
            // If the copy cannot be written, the IOException ends the loop and the templates
            // gathered so far are still returned.
            outDir.mkdirs();
            String[] names = getContext().getAssets().list(folder);
            // Sorted so the grid lists the files in name order.
            Arrays.sort(names);
            for (String name : names) {
                // sub-folders are other items' folders
                if (getContext().getAssets().list(folder + "/" + name).length > 0) continue;
                File out = new File(outDir, name);
                // A file that has already been copied is kept as it is and not copied again.
                if (!out.exists()) copyAsset(folder + "/" + name, out);
                // Derived files are still copied above; they are only left out of the grid.
                if (isTemplate(name)) templates.add(out.getAbsolutePath());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return templates;
    }

    private void copyAsset(String asset, File out) throws IOException {
        // Copies the asset byte for byte in 8 KB chunks.
        InputStream in = getContext().getAssets().open(asset);
        OutputStream os = new FileOutputStream(out);
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) os.write(buffer, 0, n);
        os.close();
        in.close();
    }

    private static boolean isTemplate(String name) {
        // Only names ending in .png or .jpg (case-sensitive) can be templates; for example,
        // hair.jpg is a template and a-cake.png is not.
        if (!name.endsWith(".png") && !name.endsWith(".jpg")) return false;
        for (String part : DERIVED)
            if (name.contains(part)) return false;
        return true;
    }

    private Bitmap getThumbnail(String file) {
        Bitmap bitmap = cache.get(file);
        if (bitmap == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the size into outWidth and outHeight, without allocating
            // pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file, options);
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            // Doubles the sample size while the halved longer side still reaches the cell size.
            // For a 1000 px image and 240 px cells: 500 ≥ 240 gives 2, 250 ≥ 240 gives 4, and 125
            // stops the loop, so the image is decoded at 250 px.
            while (cellSize > 0 && Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= cellSize)
                options.inSampleSize *= 2;
            bitmap = BitmapFactory.decodeFile(file, options);
            cache.put(file, bitmap);
        }
        return bitmap;
    }

    /**
     * Frees the thumbnails; the grid is about to be dropped.
     */
    public void clearCache() {
        // Recycled bitmaps can no longer be drawn, so no cell may show them afterwards; clearing
        // the map makes later lookups decode again.
        for (Bitmap bitmap : cache.values())
            if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
        cache.clear();
    }
}
