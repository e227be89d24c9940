/*
 * Base for Runnable tasks that hold an IAnprServiceCore and, optionally, a RestoreSession. It does
 * not implement run(), so each concrete subclass must supply it and reach both values through
 * these getters and setters.
 */
package com.peltatro.anprimpl.servicecommon;

import com.peltatro.anpr.servicecommon.IAnprServiceCore;

public abstract class AbstractRemoteCoreTask implements Runnable
{
    private IAnprServiceCore service;
    private RestoreSession restoreSession;

    public AbstractRemoteCoreTask(IAnprServiceCore serviceCore, RestoreSession restoreSession)
    {
        service = serviceCore;
        this.restoreSession = restoreSession;
    }

    /**
     * Leaves restoreSession null; a caller that needs one must pass it through setRestoreSession
     * before the task uses it.
     */
    public AbstractRemoteCoreTask(IAnprServiceCore serviceCore)
    {
        service = serviceCore;
    }

    public RestoreSession getRestoreSession()
    {
        return restoreSession;
    }

    public IAnprServiceCore getService()
    {
        return service;
    }

    public void setRestoreSession(RestoreSession session)
    {
        restoreSession = session;
    }

    public void setService(IAnprServiceCore serviceCore)
    {
        service = serviceCore;
    }
}
