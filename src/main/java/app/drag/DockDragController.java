package app.drag;

import android.graphics.Rect;

import app.dragdrop.AppSettings;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Drag controller specific to the Dock layout **/
public final class DockDragController {
    private List<DragController.ItemHolder> items;
    private DragInfo dragItem;
    private final Listener listener;
    private boolean dockEnabled;
    private int dragX;
    private int dragY;
    private int itemWidth;
    private int itemHeight;
    private int maxDockRows;
    private int maxDockItems;

    public DockDragController(@NotNull Listener listener) {
        /** Listener that passes info to the dock controller */
        this.listener = listener;
        items = new ArrayList<>();
        dockEnabled = true;
    }

    /**
     * Returns a new position as {x, 0}, or null when none fits. A displaced item first tries to
     * return to its previous spot if the dragged item no longer covers it. Otherwise the first
     * free candidate column is taken on row 0, and the candidate's own row is ignored.
     */
    private int[] findNearestPosition(DragInfo item) {
        int w = item.getWidth();
        int h = item.getHeight();

        // If we are displaced check if we fit in our previous position
        if(isDisplaced(item) && isClearOf(dragX, dragY,
                item.getPrevX(), item.getPrevY(), w, h)) {
            return new int[] { item.getPrevX(), item.getPrevY() };
        }

        // Otherwise, look for an empty area
        List<Integer[]> list = collectCandidates(item);
        //noinspection ConstantConditions -- Won't be null
        for (Integer[] curr : list) {
            if(isClearOf(dragX, dragY, curr[0],
                    0, w, h) && canPlaceItem(curr[0],
                    0, item)
            ) {
                return new int[] { curr[0], 0 };
            }
        }
        // If there is no space available then we return null
        return null;
    }

    /**
     * Edges are inclusive on both axes, so rectangles that share only a border cell count as
     * hitting. Callers therefore store right and bottom as start plus size minus one, so each
     * rectangle covers exactly the cells it occupies.
     */
    private boolean intersects(@NotNull Rect rect1, @NotNull Rect rect2) {
        boolean hits_x = false;
        boolean hits_y = false;

        // check in x
        if((rect1.left >= rect2.left && rect1.left <= rect2.right)
            || (rect1.right >= rect2.left && rect1.right <= rect2.right)
            || (rect2.left >= rect1.left && rect2.left <= rect1.right)
            || (rect2.right >= rect1.left && rect2.right <= rect1.right)) {
            hits_x = true;
        }

        // check in y
        if((rect1.top >= rect2.top && rect1.top <= rect2.bottom)
            || (rect1.bottom >= rect2.top && rect1.bottom <= rect2.bottom)
            || (rect2.top >= rect1.top && rect2.top <= rect1.bottom)
            || (rect2.bottom >= rect1.top && rect2.bottom <= rect1.bottom)) {
            hits_y = true;
        }

        return hits_x && hits_y;
    }

    /**
     * Lists cells around the item's current position in growing rings, so nearer columns tend to
     * come first. Within a ring, columns to the right come before columns to the left, and rows
     * below come before rows above. Only cells where the whole item still fits inside the dock are
     * kept.
     */
    private List<Integer[]> collectCandidates(DragInfo item) {
        List<Integer[]> result = new ArrayList<>();
        // base position is the current position
        int hs_x = item.getX();
        int hs_y = item.getY();
        // Maximum position of the item in X
        int max_x = maxDockItems - item.getWidth();
        // Maximum position in Y
        int max_y = maxDockRows - item.getHeight();

        // find the range in which we'll search first
        int ds = Math.max(
                Math.max(hs_x, max_x),
                Math.max(hs_y, max_y));
        // Now search on a grid, growing the distance from the base position
        for (int i = 1; i <= ds; i++) {
            // Each ring i walks the full square of offsets up to i, so cells from smaller rings
            // are visited again.
            for (int j = 0; j <= i; j++) {
                // Check columns to the right of the base position
                int curr_x = hs_x + j;
                if(isInRange(curr_x, max_x)) {
                    for (int k = 0; k <= i; k++) {
                        int curr_y = hs_y + k;
                        if(isInRange(curr_y, max_y)) {
                            Integer[] temp = { curr_x, curr_y };
                            if(!result.contains(temp)) {
                                result.add(temp);
                            }
                        }

                        if(k != 0) {
                            curr_y = hs_y - k;
                            if(isInRange(curr_y, max_y)) {
                                Integer[] temp = { curr_x, curr_y };
                                if(!result.contains(temp)) {
                                    result.add(temp);
                                }
                            }
                        }
                    }
                }

                if(j != 0) {
                    // Check columns to the left of the base position
                    curr_x = hs_x - j;
                    if(isInRange(curr_x, max_x)) {
                        for (int k = 0; k <= i; k++) {
                            int curr_y = hs_y + k;
                            if(isInRange(curr_y, max_y)) {
                                Integer[] temp = { curr_x, curr_y };
                                if(!result.contains(temp)) {
                                    result.add(temp);
                                }
                            }

                            if(k != 0) {
                                curr_y = hs_y - k;
                                if(isInRange(curr_y, max_y)) {
                                    Integer[] temp = { curr_x, curr_y };
                                    if(!result.contains(temp)) {
                                        result.add(temp);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Remove our coordinates from the list
        for (int n = result.size() - 1; n >= 0; n--) {
            Integer[] curr = result.get(n);
            if ((curr[0] == item.getX() && curr[1] == item.getY()) || (curr[0] == dragX && curr[1] == dragY)) {
                result.remove(n);
            }
        }

        return result;
    }

    private boolean rectsOverlap(int x_1, int y_1, int w_1, int h_1,
                                 int x_2, int y_2, int w_2, int h_2
    ) {
        Rect rect1 = new Rect();
        Rect rect2 = new Rect();
        rect1.left = x_1;
        rect1.top = y_1;
        // Cell-inclusive bounds: x 2 with width 2 gives cells 2 to 3, so an item starting at x 4
        // does not overlap.
        rect1.right = x_1 + w_1 - 1;
        rect1.bottom = y_1 + h_1 - 1;
        rect2.left = x_2;
        rect2.top = y_2;
        rect2.right = x_2 + w_2 - 1;
        rect2.bottom = y_2 + h_2 - 1;
        // Now check the intersection
        return intersects(rect1, rect2);
    }

    private boolean isAreaFree(int x, int y, int w, int h) {
        Rect dragBoundary = new Rect();
        dragBoundary.left = x;
        dragBoundary.top = y;
        dragBoundary.right = w + x - 1;
        dragBoundary.bottom = h + y - 1;

        //noinspection ConstantConditions -- Won't be null
        for (DragController.ItemHolder item : items) {
            Rect stdBoundary = new Rect();
            //noinspection ConstantConditions -- Won't be null
            stdBoundary.left = item.getItemInfo().getX();
            stdBoundary.top = item.getItemInfo().getY();
            stdBoundary.right = stdBoundary.left + item.getItemInfo().getWidth() - 1;
            stdBoundary.bottom = stdBoundary.top + item.getItemInfo().getHeight() - 1;

            // Check the intersection
            if (intersects(stdBoundary, dragBoundary)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Checks whether a pushed item fits at (x, y) against every other registered item. That
     * includes the home spot of any item moved away from home. It also includes the previous spot
     * of a displaced item, but only while the drag still covers that item's current spot.
     */
    private boolean canPlaceItem(int x, int y, DragInfo item) {

        Rect dragBoundary = new Rect();
        dragBoundary.left = x;
        dragBoundary.top = y;
        dragBoundary.right = item.getWidth() + x - 1;
        dragBoundary.bottom = item.getHeight() + y - 1;

        //noinspection ConstantConditions -- Won't be null
        for (DragController.ItemHolder holder : items) {
            if (item == holder.getItemInfo()) {
                continue;
            }

            // To ignore objects that are already in their position
            if (holder.getItemInfo().getX() != holder.getItemInfo().getHomeX()
                    || holder.getItemInfo().getY() != holder.getItemInfo().getHomeY()) {
                // First check the home rectangle of each item
                if (rectsOverlap(
                        x,
                        y,
                        item.getWidth(),
                        item.getHeight(),
                        holder.getItemInfo().getHomeX(),
                        holder.getItemInfo().getHomeY(),
                        holder.getItemInfo().getWidth(),
                        holder.getItemInfo().getHeight())) {
                    return false;
                }
            }

            Rect stdBoundary = new Rect();
            //noinspection ConstantConditions -- Won't be null
            if(isDisplaced(holder.getItemInfo())) {
                // Now check the rectangle potential positions of each item
                if(rectsOverlap(
                        x,
                        y,
                        item.getWidth(),
                        item.getHeight(),
                        holder.getItemInfo().getPrevX(),
                        holder.getItemInfo().getPrevY(),
                        holder.getItemInfo().getWidth(),
                        holder.getItemInfo().getHeight())) {
                    // A displaced item's previous spot only blocks placement when the drag still
                    // sits on its current spot, because that is when it would move back.
                    if (!isClearOf(
                            dragX,
                            dragY,
                            holder.getItemInfo().getX(),
                            holder.getItemInfo().getY(),
                            holder.getItemInfo().getWidth(),
                            holder.getItemInfo().getHeight())) {
                        return false;
                    }
                }
                // Check if the current position of this item is free
                if(isClearOf(
                        dragX,
                        dragY,
                        holder.getItemInfo().getX(),
                        holder.getItemInfo().getY(),
                        holder.getItemInfo().getWidth(),
                        holder.getItemInfo().getHeight()
                )) {
                    stdBoundary.left = holder.getItemInfo().getX();
                    stdBoundary.top = holder.getItemInfo().getY();
                } else {
                    stdBoundary.left = holder.getItemInfo().getPrevX();
                    stdBoundary.top = holder.getItemInfo().getPrevY();
                }
            } else {
                stdBoundary.left = holder.getItemInfo().getX();
                stdBoundary.top = holder.getItemInfo().getY();
            }
            stdBoundary.right = stdBoundary.left + holder.getItemInfo().getWidth() - 1;
            stdBoundary.bottom = stdBoundary.top + holder.getItemInfo().getHeight() - 1;

            // Check the intersection
            if (intersects(stdBoundary, dragBoundary)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Uses itemWidth and itemHeight set by startDrag or dropItem, not any item's own size.
     */
    private boolean canPlaceDrag(int x, int y) {
        Rect dragBoundary = new Rect();
        dragBoundary.left = x;
        dragBoundary.top = y;
        dragBoundary.right = itemWidth + x - 1;
        dragBoundary.bottom = itemHeight + y - 1;

        //noinspection ConstantConditions -- Won't be null
        for (DragController.ItemHolder holder : items) {
            if (dragItem == holder.getItemInfo()) {
                continue;
            }

            Rect stdBoundary = new Rect();
            stdBoundary.left = holder.getItemInfo().getX();
            stdBoundary.top = holder.getItemInfo().getY();
            stdBoundary.right = stdBoundary.left + holder.getItemInfo().getWidth() - 1;
            stdBoundary.bottom = stdBoundary.top + holder.getItemInfo().getHeight() - 1;
            // Check the intersection
            if (intersects(stdBoundary, dragBoundary)) {
                return false;
            }
        }

        return true;
    }

    /** Check if the item is displaced from its previous position. */
    private boolean isDisplaced(@NotNull DragInfo item) {
        return item.getX() != item.getPrevX() || item.getY() != item.getPrevY();
    }

    /**
     * Collects the items the drag area overlaps and tries to push each one to a free column. In
     * edit mode, overlapping a folder, or a non-empty item while dragging a non-empty item, makes
     * that item the drop target and returns false before anything is moved. Returns true only when
     * every overlapped item found a spot and the listener accepts the column.
     */
    private boolean arrangeItems(int x, int y, int w, int h) {
        List<DragInfo> dragList = new ArrayList<>();
        Rect dragBoundary = new Rect();
        dragBoundary.left = x;
        dragBoundary.top = y;
        dragBoundary.right = w + x - 1;
        dragBoundary.bottom = h + y - 1;

        //noinspection ConstantConditions -- Won't be null
        for (DragController.ItemHolder holder : items) {
            if (dragItem == holder.getItemInfo()) {
                continue;
            }

            Rect stdBoundary = new Rect();
            stdBoundary.left = holder.getItemInfo().getX();
            stdBoundary.top = holder.getItemInfo().getY();
            stdBoundary.right = stdBoundary.left + holder.getItemInfo().getWidth() - 1;
            stdBoundary.bottom = stdBoundary.top + holder.getItemInfo().getHeight() - 1;
            // Check the intersection
            if (intersects(stdBoundary, dragBoundary)) {
                // Outside edit mode the target is cleared and overlapped items are always pushed.
                if (listener.isEditable()) {
                    if (!dragItem.getPackageName().contains(AppSettings.INSTANCE.getEmptyMarker())) {
                        // A folder becomes the target before the empty-marker check on the
                        // overlapped item, so folders are targeted whatever their name holds.
                        if (Objects.equals(holder.getItemInfo().getClassName(),
                                AppSettings.INSTANCE.getFolderPackage())) {
                            // save the position of the items we modified until now
                            for (DragInfo item : dragList) {
                                item.setX(item.getX());
                                item.setY(item.getY());
                            }
                            listener.setTargetItem(holder.getItemInfo());
                            return false;
                        }
                        if (!holder.getItemInfo().getPackageName()
                                .contains(AppSettings.INSTANCE.getEmptyMarker())) {
                            // save the position of the items we modified until now
                            for (DragInfo item : dragList) {
                                item.setX(item.getX());
                                item.setY(item.getY());
                            }
                            listener.setTargetItem(holder.getItemInfo());
                            return false;
                        }
                    }
                } else {
                    listener.setTargetItem(null);
                }

                dragList.add(holder.getItemInfo());
            }
        }

        // Counts overlapped items against those that found a spot. Items with no spot keep their
        // current x.
        int lenBefore = dragList.size();
        int lenAfter = 0;

        for (DragInfo item : dragList) {
            int[] res = findNearestPosition(item);
            if (res != null) {
                lenAfter++;
                int toMoveX = res[0];
                item.setX(toMoveX);
            }
        }

        // With 2 overlapped items and only 1 placed, this is false, and nothing is saved.
        boolean allItemsMoved = lenBefore == lenAfter;

        if (allItemsMoved && listener.canDockAt(dragX)) {
            for (DragInfo item : dragList) {
                // On success the previous x is reset to home, so isDisplaced afterwards compares
                // against home.
                item.setPrevX(item.getHomeX());
                item.setX(item.getX());
                listener.saveItem(item);
            }

            return true;
        } else {
            // The pushed items go back to their stored cells.
            for (DragInfo item : dragList) {
                item.setX(item.getHomeX());
            }
        }

        return false;
    }

    /**
     * Range is inclusive at both ends, from 0 to max.
     */
    private boolean isInRange(int curr, int max) {
        return curr >= 0 && curr <= max;
    }

    /** Returns true if the dragged item at the given position doesn't overlap the given area. */
    private boolean isClearOf(int x_1, int y_1, int x_2, int y_2, int w_2, int h_2) {
        Rect dragBoundary = new Rect();
        Rect stdBoundary = new Rect();
        dragBoundary.left = x_1;
        dragBoundary.top = y_1;
        dragBoundary.right = x_1 + itemWidth - 1;
        dragBoundary.bottom = y_1 + itemHeight - 1;
        stdBoundary.left = x_2;
        stdBoundary.top = y_2;
        stdBoundary.right = x_2 + w_2 - 1;
        stdBoundary.bottom = y_2 + h_2 - 1;
        return !intersects(dragBoundary, stdBoundary);
    }

    /** Resets the current drag position. */
    public void resetDrag() {
        // -1 is never a valid column, so the next onDragMoved with any column counts as a change.
        dragX = -1;
    }

    /** Handles the dragged item moving to a new position in the dock. */
    public void onDragMoved(int currDraggedPositionX) {
        // Don't do anything if the dock is disabled or if the dragged position hasn't changed
        if (dockEnabled && dragX != currDraggedPositionX) {
            // Don't do anything is the current drag item is over the maximum dock rows
            if (itemHeight > maxDockRows) return;

            dragX = currDraggedPositionX;

            // On free space no item is moved, and only the dock check is passed on to the
            // listener.
            if (isAreaFree(dragX, dragY, itemWidth, itemHeight)) {
                listener.setTargetItem(null);
                // Check if we can dock at this position
                listener.canDockAt(dragX);
            } else {
                arrangeItems(dragX, dragY, itemWidth, itemHeight);
            }
        }
    }

    /** Clears all items held by the dock. */
    public void clearItems() {
        // Holders are dropped by replacing the list, so items is never null after construction.
        items = null;
        items = new ArrayList<>();
    }

    /** Removes an item from the dock. */
    public void unregisterItem(@NotNull DragController.ItemHolder itemHolder) {
        //noinspection ConstantConditions -- Won't be null
        items.remove(itemHolder);
    }

    /** Adds an item to the dock.*/
    public void registerItem(@NotNull DragController.ItemHolder itemHolder) {
        //noinspection ConstantConditions -- Won't be null
        items.remove(itemHolder);
        //noinspection ConstantConditions -- Won't be null
        items.add(itemHolder);
    }

    /** Loads the dock settings from the preferences. */
    public void loadSettings() {
        // Defaults are 5 dock items with the dock enabled. Until this runs, maxDockItems is 0 and
        // the dock counts as enabled.
        maxDockItems = AppSettings.INSTANCE.getPrefs().getInt("DOCKITEMSNO", 5);
        dockEnabled = AppSettings.INSTANCE.getPrefs().getBoolean("DOCK", true);
        maxDockRows = 1;
    }

    /** Prepares the controller for dragging the given item. */
    public void startDrag(@NotNull DragInfo itemInfo) {
        // Must run before onDragMoved or dropItem, since those read dragItem and the drag size.
        dragX = -1;
        dragY = 0; // this is a dock
        itemWidth = itemInfo.getWidth();
        itemHeight = itemInfo.getHeight();
        dragItem = itemInfo;
        // Items pushed in an earlier drag were saved at their new column, which is now their home.
        for (DragController.ItemHolder holder : items) {
            holder.getItemInfo().setHomeX(holder.getItemInfo().getX());
            holder.getItemInfo().setPrevX(holder.getItemInfo().getX());
        }
    }

    /**
     * The given width replaces the dragged width before checking. When the spot is free, the
     * listener's answer is returned; otherwise the result of pushing the overlapped items is
     * returned.
     */
    public boolean dropItem(int width, int currDraggedPositionX) {
        itemWidth = width;
        dragX = currDraggedPositionX;
        return canPlaceDrag(dragX, dragY)
                    ? listener.canDockAt(dragX)
                    : arrangeItems(dragX, dragY, itemWidth, itemHeight);
    }

    public interface Listener {
        boolean isEditable();
        boolean canDockAt(int currDraggedPositionX);
        void setTargetItem(@Nullable DragInfo targetInfo);
        void saveItem(@NotNull DragInfo itemToSave);
    }
}
