// Stand-in for the Baidu map SDK: the base of the things that can be put on a map.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
}
