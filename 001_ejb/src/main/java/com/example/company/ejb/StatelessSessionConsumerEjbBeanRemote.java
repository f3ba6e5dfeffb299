/*
 * Remote business view with one call that returns a boolean and may throw RemoteException.
 */
package com.example.company.ejb;

import java.rmi.RemoteException;

import javax.ejb.Remote;

@Remote
public interface StatelessSessionConsumerEjbBeanRemote {

    boolean consumeFromQueue() throws RemoteException;
}
