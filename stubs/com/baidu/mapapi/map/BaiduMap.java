// Stand-in for the Baidu map SDK's map controller. No map is drawn here: it keeps the map status and
// the overlays (markers) it is given, for whoever looks at the map.
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
    private MapStatus mapStatus;
    private final List<OverlayOptions> overlays = new ArrayList<>();

    public void animateMapStatus(MapStatusUpdate update) {
        mapStatus = update.status;
    }

    public void addOverlay(OverlayOptions options) {
        overlays.add(options);
    }

    public MapStatus getMapStatus() {
        return mapStatus;
    }

    public List<OverlayOptions> getOverlays() {
        return overlays;
    }
}
