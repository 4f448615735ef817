package filemanger.manager.iostudio.manager.service;

import android.os.Binder;

/** Local binder handed to FtpFragment: gives the bound FtpService. */
public class FtpBinder extends Binder {

    private final FtpService service;

    public FtpBinder(FtpService service) {
        this.service = service;
    }

    public FtpService getService() {
        return service;
    }
}
