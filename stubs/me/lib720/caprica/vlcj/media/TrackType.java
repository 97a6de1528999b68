// Stand-in for vlcj's TrackType (as repackaged in WaterMedia).
package me.lib720.caprica.vlcj.media;

public enum TrackType { AUDIO, VIDEO, TEXT }
