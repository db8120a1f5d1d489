// Stand-in for the PlayLink SDK (a player-services SDK, not served): the values the app uses.
package com.jalriria.playlinksdk.enums;

public enum PSLogLevel { Verbose }
