// Stand-in for vlcj's MediaRef (as repackaged in WaterMedia): the media a player holds.
package me.lib720.caprica.vlcj.media;

public record MediaRef(String mrl) { }
