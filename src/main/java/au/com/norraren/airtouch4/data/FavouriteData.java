/*
 * Stores a named favourite as a per-group on/off list, together with a flag saying whether every
 * listed group is off. The list is sized from AirTouchData's current group count and grows when
 * that count rises. isFavOn compares the list with each group's live power state, which
 * AirTouchData.getCurFavourite uses to pick the active favourite.
 */
package au.com.norraren.airtouch4.data;

public class FavouriteData {

    private String name;
    private boolean[] groupDefine;
    private boolean allOff;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name.trim();
    }

    public boolean isGroupOn(int index) {
        if (null == groupDefine) return false;
        if (index < 0 || index >= groupDefine.length) return false;
        return groupDefine[index];
    }

    /**
     * The list is first created or widened to the current group count, copying the old entries.
     * allOff is then recomputed: switching a group on clears it, and switching one off sets it
     * only if no other entry is still on. Out-of-range indexes are ignored after the resize.
     */
    public void setGroupOn(int index, boolean on) {
        if (null == groupDefine) {
            groupDefine = new boolean[AirTouchData.instance().getGroupCount()];
        }
        if (groupDefine.length < AirTouchData.instance().getGroupCount()) {
            boolean[] gs = groupDefine;
            groupDefine = new boolean[AirTouchData.instance().getGroupCount()];
            for (int i = 0; i < gs.length; i++) {
                groupDefine[i] = gs[i];
            }
        }
        if (index < 0 || index >= groupDefine.length) return;
        groupDefine[index] = on;
        allOff = !on;
        if (allOff) {
            for (int n = 0 ; n < groupDefine.length ;n ++) {
                if (groupDefine[n]) {
                    allOff = false;
                    break;
                }
            }
        }
    }

    public boolean isAllOff() {
        return allOff;
    }

    /**
     * Stops at the first index with no GroupData, so entries past the current group count are not
     * compared.
     */
    public boolean isFavOn() {
        for (int n = 0; n < groupDefine.length ; n ++) {
            GroupData gData = AirTouchData.instance().getGroupData(n);
            if (null == gData) break;

            if (gData.isPowerOn() != groupDefine[n]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Copies the group list into a new array, so later edits to either favourite stay separate.
     */
    public void copyFrom(FavouriteData fav) {
        if (null == fav) return;
        name = new String(fav.name);
        groupDefine = new boolean[fav.groupDefine.length];
        this.allOff = fav.allOff;
        for (int n = 0 ; n < groupDefine.length ; n++) {
            groupDefine[n] = fav.groupDefine[n];
        }
    }
}
