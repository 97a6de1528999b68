// Stand-in for vlcj's MediaSlavePriority (as repackaged in WaterMedia).
package me.lib720.caprica.vlcj.media;

public enum MediaSlavePriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST }
