/*
 * Called by ClientParamFacade.update on the fetching thread, after the new value is stored.
 */
package cn.brivovia.gamemanager.common.clientparam;

import android.os.IInterface;

/**
 * Told when the server changes a client parameter the listener asked for.
 */
public interface ParamChangeListener extends IInterface {
    void onValueChanged(String name, String value);
}
