/*
 * Base for Runnable tasks that hold an IAnprService and, optionally, a RestoreSession. Concrete
 * subclasses must provide run() and read or replace both values through the accessors below.
 */
package com.peltatro.anprimpl.servicecommon;

import com.peltatro.anpr.servicecommon.IAnprService;

public abstract class AbstractRemoteTask implements Runnable
{
    private IAnprService service;
    private RestoreSession restoreSession;

    public AbstractRemoteTask(IAnprService anprService, RestoreSession restoreSession)
    {
        service = anprService;
        this.restoreSession = restoreSession;
    }

    /**
     * restoreSession stays null with this constructor until setRestoreSession is called.
     */
    public AbstractRemoteTask(IAnprService anprService)
    {
        service = anprService;
    }

    public RestoreSession getRestoreSession()
    {
        return restoreSession;
    }

    public IAnprService getService()
    {
        return service;
    }

    public void setRestoreSession(RestoreSession session)
    {
        restoreSession = session;
    }

    public void setService(IAnprService anprService)
    {
        service = anprService;
    }
}
