// Stand-in for vlcj's MediaSlaveType (as repackaged in WaterMedia).
package me.lib720.caprica.vlcj.media;

public enum MediaSlaveType { SUBTITLE, AUDIO }
