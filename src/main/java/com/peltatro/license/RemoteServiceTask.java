/*
 * Base Runnable that holds the license service a task calls, which setService replaces once a
 * connection exists.
 */
package com.peltatro.license;

public abstract class RemoteServiceTask implements Runnable
{
    private ILicService service;
    
    public RemoteServiceTask(final ILicService service) {
        this.service = service;
    }
    
    public ILicService getService() {
        return this.service;
    }
    
    public void setService(final ILicService service) {
        this.service = service;
    }
}
