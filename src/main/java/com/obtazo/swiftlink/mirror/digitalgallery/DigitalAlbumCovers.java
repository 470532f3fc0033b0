/*
 * Holds a device's id, IP, download URLs and up to three cover paths in fixed slots (first left,
 * right top, right bottom). setSavedPath fills the slots in list order, getCovers returns the
 * non-empty slots in that same order, and toString joins everything with colons.
 */
package com.obtazo.swiftlink.mirror.digitalgallery;

import android.text.TextUtils;

import java.util.ArrayList;

public class DigitalAlbumCovers {
    private String deviceId;
    private String deviceIp;
    private String firstLeftCover;
    private String rightTopCover;
    private String rightBottomCover;

    /**
     * Skips null or empty slots, so list positions need not match slots: with the first slot empty
     * and the others "x" and "y", the result is [x, y].
     */
    public ArrayList<String> getCovers() {
        ArrayList<String> covers = new ArrayList<>();
        if (!TextUtils.isEmpty(firstLeftCover)) {
            covers.add(firstLeftCover);
        }
        if (!TextUtils.isEmpty(rightTopCover)) {
            covers.add(rightTopCover);
        }
        if (!TextUtils.isEmpty(rightBottomCover)) {
            covers.add(rightBottomCover);
        }
        return covers;
    }


    private ArrayList<String> mDownloadURLs;


    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceIp() {
        return deviceIp;
    }

    public ArrayList<String> getDownloadURLs() {
        return mDownloadURLs;
    }

    public String getFirstLeftCover() {
        return firstLeftCover;
    }

    public String getRightBottomCover() {
        return rightBottomCover;
    }

    public String getRightTopCover() {
        return rightTopCover;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceIp(String deviceIp) {
        this.deviceIp = deviceIp;
    }

    public void setDownloadURLs(ArrayList<String> downloadURLs) {
        this.mDownloadURLs = downloadURLs;
    }

    public void setFirstLeftCover(String firstLeftCover) {
        this.firstLeftCover = firstLeftCover;
    }

    public void setRightBottomCover(String rightBottomCover) {
        this.rightBottomCover = rightBottomCover;
    }

    public void setRightTopCover(String rightTopCover) {
        this.rightTopCover = rightTopCover;
    }

    /**
     * A null list is ignored, entries past the third are ignored, and a shorter list leaves later
     * slots unchanged: ["a"] sets only the first slot.
     */
    public void setSavedPath(ArrayList<String> path) {
        if (path == null) {
            return;
        }
        for (int i = 0; i < path.size(); i++) {
            if (i == 0) {
                firstLeftCover = path.get(0);
            } else if (i == 1) {
                rightTopCover = path.get(1);
            } else if (i == 2) {
                rightBottomCover = path.get(2);
            } else {
                return;
            }
        }
    }

    @Override
    public String toString() {
        // The null checks write "" into the fields themselves, so after toString the cover getters
        // return "" instead of null.
        if (firstLeftCover == null) {
            firstLeftCover = "";
        }
        if (rightTopCover == null) {
            rightTopCover = "";
        }
        if (rightBottomCover == null) {
            rightBottomCover = "";
        }
        // With all covers empty this gives "id:ip:::"; a null deviceId or deviceIp prints as
        // "null".
        return deviceId + ":" + deviceIp + ":" + firstLeftCover + ":" + rightTopCover + ":" + rightBottomCover;
    }
}
