/*
 * Stand-in for the maker's SyncMetaData (see README, stubs/): the sync rule of one service method.
 */
package com.taltelin.esps.sync;

public class SyncMetaData
{
    private String serviceName;
    private String methodName;
    private String transType;

    public String getServiceName()
    {
        return serviceName;
    }

    public void setServiceName(String serviceName)
    {
        this.serviceName = serviceName;
    }

    public String getMethodName()
    {
        return methodName;
    }

    public void setMethodName(String methodName)
    {
        this.methodName = methodName;
    }

    public String getTransType()
    {
        return transType;
    }

    public void setTransType(String transType)
    {
        this.transType = transType;
    }
}
