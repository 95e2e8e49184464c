// Stand-in for the MIUI framework's extension of the hidden android.view.IWindowManager, for
// compiling only: at run time the host's own IWindowManager is loaded, which lacks the method, and
// Mcs catches the LinkageError as it does on a device without MIUI.
package android.view;

import android.os.RemoteException;

import java.util.List;

public interface IWindowManager {
    void setScreenProjectionBlacklist(List<String> blacklist) throws RemoteException;
}
