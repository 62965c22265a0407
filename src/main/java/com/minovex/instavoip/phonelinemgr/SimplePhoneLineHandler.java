package com.minovex.instavoip.phonelinemgr;

/**
 * Basic PhoneLineHandler that builds its own JniPhoneLineHandlerHelper and registers
 * itself as the listener for all of its callbacks.<p>
 * Call init() before using getHelper(), and destroy() when done.
 */
public abstract class SimplePhoneLineHandler extends PhoneLineHandler
{
    protected SimplePhoneLineHandler() {}

    private JniPhoneLineHandlerHelper _helper;
    public void init()
    {
        // The helper must exist before setAllHelpers registers this handler as the listener for
        // every callback.
        _helper = JniPhoneLineHandlerHelper.Factory.build();
        _helper.setAllHelpers(this);
    }

    public JniPhoneLineHandlerHelper getHelper()
    {
        if (_helper == null)
            throw new NullPointerException("Did you forget to call init() on this handler?  helper is null");
        return _helper;
    }

    /**
     * _helper is not cleared here, so getHelper() still returns the destroyed helper instead of
     * throwing.
     */
    public void destroy()
    {
        JniPhoneLineHandlerHelper.Factory.destroy(_helper);
    }
}
