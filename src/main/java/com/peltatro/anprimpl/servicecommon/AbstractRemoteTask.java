package com.peltatro.anprimpl.servicecommon;

import com.peltatro.anpr.servicecommon.IAnprService;

/**
 * Same shape as AbstractRemoteCoreTask but bound to IAnprService instead of IAnprServiceCore.
 */
public abstract class AbstractRemoteTask implements Runnable
{
    private IAnprService service;
    private RestoreSession s;

    public AbstractRemoteTask(IAnprService serviceCore, RestoreSession r)
    {
        service = serviceCore;
        s = r;
    }

    /**
     * Leaves the restore session null until setRestoreSession is called.
     */
    public AbstractRemoteTask(IAnprService serviceCore)
    {
        service = serviceCore;
    }

    public RestoreSession getRestoreSession()
    {
        return s;
    }

    public IAnprService getService()
    {
        return service;
    }

    public void setRestoreSession(RestoreSession session)
    {
        s = session;
    }

    public void setService(IAnprService anprService)
    {
        service = anprService;
    }
}
