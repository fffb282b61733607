/*
 * Wraps a socket in a pair of object streams for exchanging serialized objects, leaving the
 * post-construction setup and the actual reads and writes to subclasses through init, doReadObject
 * and doWriteObject. Writes take the instance lock and are bracketed by the activity monitor's
 * outgoing start and stop calls; close tears everything down.
 */
package com.calsatro.transport;

import com.calsatro.transport.activity.ActivityMonitor;
import com.calsatro.transport.activity.ActivityNotifier;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.Socket;

public abstract class Connection {
  public static final boolean READING = true;
  public static final boolean IDLE = false;
  
  protected Socket _socket;
  protected ActivityMonitor _activityMonitor;
  protected ObjectInputStream _in;
  protected ObjectOutputStream _out;
  protected int _numberOfReads;
  protected int _numberOfWrites;

  
  protected Connection(Socket sock, ActivityNotifier activityNotifier) throws IOException{
    _socket = sock;
    _activityMonitor = new ActivityMonitor(this, activityNotifier);
    
    // The output stream goes first because ObjectInputStream's constructor blocks until it reads
    // the peer's stream header; if both ends opened their input first, neither header would be
    // sent and both would wait forever.
    _out = new ObjectOutputStream(_socket.getOutputStream());
    _in = new ObjectInputStream(_socket.getInputStream());
    
    _numberOfReads = 0;
    _numberOfWrites = 0;
    
    // Runs before any subclass constructor body or field initializer, so init must not rely on
    // subclass fields being set.
    init();
  }
  
  protected abstract void init() throws IOException;
  
  public ActivityMonitor getActivityMonitor(){
    return _activityMonitor;
  }
  public boolean isCurrentlyActive() {
    return _activityMonitor.isCurrentlyActive();
  }
  
  public int getNumReads() {
    return _numberOfReads;
  }
  public int getNumWrites() {
    return _numberOfWrites;
  }
  /**
   * @return what activity events name this connection by: "Server" on a client
   */
  public Object getSource() {
    return "Server";
  }
  
  protected Socket getSocket() {
    return _socket;
  }
  
  public int available() throws IOException{
    return _in.available();
  }
  
  public synchronized Object readObject() throws IOException, ClassNotFoundException {
    return doReadObject();
  }
  
  protected abstract Object doReadObject()throws IOException, ClassNotFoundException;
  
  /**
   * Synchronously Writes an Object out by the Stream
   * @param obj object to write out to the stream
   * @throws IOException
   */
  public synchronized void writeObject(Serializable obj) throws IOException{
    try{
      this._activityMonitor.startOutgoingActivity();
      this.doWriteObject(obj);
      // Reset clears the stream's table of already-written objects, so a later write of the same
      // object sends its current state instead of a back-reference.
      _out.reset();
    }finally{
      _activityMonitor.stopOutgoingActivity();
    }
  }
  
  protected abstract void doWriteObject(Serializable obj) throws IOException;

  /**
   * returns true if socket is closed.
   */
  public boolean isClosed(){
    return _socket.isClosed();
  }
  
  public synchronized void close(){
    // Each step has its own try so that one failure does not skip the later steps and the socket
    // still gets shut down and closed.
    try{this._activityMonitor.close();}catch(Exception e){}
    
    try{this._in.close();}catch(Exception e){}
    try{this._out.close();}catch(Exception e){}
    try{this._socket.shutdownInput();}catch(Exception e){}
    try{this._socket.shutdownOutput();}catch(Exception e){}
    try{_socket.close();}catch (Exception e){}
    
  }

  
}
