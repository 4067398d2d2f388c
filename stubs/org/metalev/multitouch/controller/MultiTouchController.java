// Stand-in for the MultiTouchController library (org.metalev.multitouch.controller), which is not
// on Maven Central. Written from its callers: one finger drags the picked object, two fingers move,
// scale and rotate it so that the object's points under the two fingers stay under them.
package org.metalev.multitouch.controller;

import android.view.MotionEvent;

public class MultiTouchController<T> {

    /** The view that owns the draggable objects. */
    public interface MultiTouchObjectCanvas<T> {
        /** The object under the point, or null when nothing may be picked up there. */
        T getDraggableObjectAtPoint(PointInfo touchPoint);

        /** Called with the picked object when a gesture starts, with null when it ends. */
        void selectObject(T obj, PointInfo touchPoint);

        /** Fills the object's current position, scale and angle. */
        void getPositionAndScale(T obj, PositionAndScale objPosAndScaleOut);

        /** Moves the object; false when the object refuses the new values. */
        boolean setPositionAndScale(T obj, PositionAndScale newObjPosAndScale, PointInfo touchPoint);
    }

    /** The touch points of one event: the first two pointers and their count. */
    public static class PointInfo {
        private int count;
        private float x0, y0, x1, y1;

        public PointInfo() {
        }

        public void set(PointInfo other) {
            count = other.count;
            x0 = other.x0;
            y0 = other.y0;
            x1 = other.x1;
            y1 = other.y1;
        }

        private void set(MotionEvent event) {
            count = Math.min(event.getPointerCount(), 2);
            x0 = event.getX(0);
            y0 = event.getY(0);
            x1 = count > 1 ? event.getX(1) : x0;
            y1 = count > 1 ? event.getY(1) : y0;
        }
    }

    /** Position of an object's centre, its scale (uniform and per axis) and its angle in radians. */
    public static class PositionAndScale {
        private float xOff, yOff, scale = 1, scaleX = 1, scaleY = 1, angle;
        private boolean updateScale, updateScaleXY, updateAngle;

        public void set(float xOff, float yOff, boolean updateScale, float scale,
                        boolean updateScaleXY, float scaleX, float scaleY,
                        boolean updateAngle, float angle) {
            this.xOff = xOff;
            this.yOff = yOff;
            this.updateScale = updateScale;
            this.scale = scale;
            this.updateScaleXY = updateScaleXY;
            this.scaleX = scaleX;
            this.scaleY = scaleY;
            this.updateAngle = updateAngle;
            this.angle = angle;
        }

        public float getXOff() {
            return xOff;
        }

        public float getYOff() {
            return yOff;
        }

        public float getScale() {
            return scale;
        }

        public float getScaleX() {
            return scaleX;
        }

        public float getScaleY() {
            return scaleY;
        }

        public float getAngle() {
            return angle;
        }
    }

    private final MultiTouchObjectCanvas<T> canvas;
    private final PointInfo curr = new PointInfo();
    // Touch points and object state when the current pointer set went down.
    private final PointInfo start = new PointInfo();
    private final PositionAndScale startPos = new PositionAndScale();
    private final PositionAndScale newPos = new PositionAndScale();
    private T selected;

    public MultiTouchController(MultiTouchObjectCanvas<T> canvas) {
        this.canvas = canvas;
    }

    /** Drives the gesture; true while an object is being moved. */
    public boolean onTouchEvent(MotionEvent event) {
        curr.set(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                selected = canvas.getDraggableObjectAtPoint(curr);
                if (selected == null) return false;
                canvas.selectObject(selected, curr);
                anchor();
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                if (selected == null) return false;
                if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) dropPointer(event);
                anchor();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (selected == null) return false;
                move();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (selected == null) return false;
                selected = null;
                canvas.selectObject(null, curr);
                return true;
            default:
                return selected != null;
        }
    }

    // The pointer going up is still in the event: keep only the ones that stay.
    private void dropPointer(MotionEvent event) {
        int gone = event.getActionIndex();
        float[] xs = new float[2], ys = new float[2];
        int n = 0;
        for (int i = 0; i < event.getPointerCount() && n < 2; i++) {
            if (i == gone) continue;
            xs[n] = event.getX(i);
            ys[n++] = event.getY(i);
        }
        curr.count = n;
        curr.x0 = xs[0];
        curr.y0 = ys[0];
        curr.x1 = n > 1 ? xs[1] : xs[0];
        curr.y1 = n > 1 ? ys[1] : ys[0];
    }

    private void anchor() {
        start.set(curr);
        canvas.getPositionAndScale(selected, startPos);
    }

    private void move() {
        if (curr.count != start.count) anchor();
        float dx = curr.x0 - start.x0, dy = curr.y0 - start.y0;
        float factor = 1, turn = 0;
        if (start.count > 1) {
            double d0 = Math.hypot(start.x1 - start.x0, start.y1 - start.y0);
            double d1 = Math.hypot(curr.x1 - curr.x0, curr.y1 - curr.y0);
            if (d0 > 0 && d1 > 0) {
                factor = (float) (d1 / d0);
                turn = (float) (Math.atan2(curr.y1 - curr.y0, curr.x1 - curr.x0)
                        - Math.atan2(start.y1 - start.y0, start.x1 - start.x0));
            }
        }
        if (!startPos.updateScale && !startPos.updateScaleXY) factor = 1;
        if (!startPos.updateAngle) turn = 0;
        // The object's centre keeps its place relative to the first finger: scaled and turned
        // around it, then carried along with it.
        double rx = startPos.xOff - start.x0, ry = startPos.yOff - start.y0;
        double cos = Math.cos(turn), sin = Math.sin(turn);
        float x = (float) (start.x0 + dx + factor * (rx * cos - ry * sin));
        float y = (float) (start.y0 + dy + factor * (rx * sin + ry * cos));
        newPos.set(x, y, startPos.updateScale, startPos.scale * factor, startPos.updateScaleXY,
                startPos.scaleX * factor, startPos.scaleY * factor, startPos.updateAngle,
                startPos.angle + turn);
        canvas.setPositionAndScale(selected, newPos, curr);
    }
}
