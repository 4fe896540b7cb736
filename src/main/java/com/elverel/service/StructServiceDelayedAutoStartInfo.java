package com.elverel.service;

import com.sun.jna.Structure;
import com.sun.jna.platform.win32.Winsvc;

/**
 * STRUCTURE USED TO SET DELAYED AUTOSTART.
 * 
 */
@Structure.FieldOrder({ "fDelayedAutostart" })
public class StructServiceDelayedAutoStartInfo extends Winsvc.ChangeServiceConfig2Info
{
    /** Boolean that determine if the service should be on delayed autostart. */
    public int fDelayedAutostart = 1;
}
