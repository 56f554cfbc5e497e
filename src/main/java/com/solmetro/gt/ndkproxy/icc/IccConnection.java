/*
 * Maintains one native connection with a peer, either as a client that connects to a port or as a
 * server that records the port its native server reports, and routes sends, attachment streaming
 * and reception through the private on…Callback methods, which no Java code in this class calls.
 * send hands a JSON command straight to _send, or parks it on m_requestQueue while a send is in
 * flight (m_fileSending) or a message is being received. The send-completion, receive-completion
 * and send-failure paths then post queued messages to the main looper one at a time. Outgoing
 * attachment bytes are pulled chunk by chunk from IccManager into writeBuffer by a
 * FileDataSenderThread. Incoming chunk callbacks pass readBuffer and the reported byte count to
 * IccManager. close marks the object closed at once and releases the native handle on a separate
 * thread.
 */
package com.solmetro.gt.ndkproxy.icc;

import android.os.Handler;

import com.solmetro.gt.context.GTBaseContext;
import com.solmetro.gt.icc.GTInteger;
import com.solmetro.gt.ndkproxy.util.GTLog;
import com.solmetro.gt.util.ByteArrayBuffer;

import java.util.Date;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

public final class IccConnection
{
    /**
     * Milliseconds the sender thread sleeps between checks while a receive is in progress.
     */
    private static final long           SEND_WAIT               = 100;
    /**
     * Minimum milliseconds between two accepted attempts in checkAndSetConnectionTimestamp.
     */
    private static final long           DEBOUNCE_TIMEOUT        = 5000;
    private static final String         TAG                     = "IccConnection::";
    private static final String         kMsgTypeResponse        = "response";
    private static final String         kMsgTypeRequest         = "request";
    /**
     * Empty means no incoming message is being classified: onReceiveAttachmentDataCallback parses
     * the command only while messageType is empty, and resets it after a finished file.
     */
    private static final String         kMsgTypeEmpty           = "";
    /**
     * readBuffer is allocated at this size (32768 bytes); writeBuffer uses writeBufferSize (8192
     * bytes).
     */
    private static final int            readBufferSize          = 32*1024;
    private static final int            writeBufferSize         = 8*1024;
    
    /**
     * Passed to IccManager with every chunk fetch and with onMessageSent; it is public and not
     * assigned in this class.
     */
    public String       lastSentRequestID;
    public byte[]       serverCert;
    public byte[]       clientCert;
    private final IccManager     iccManager;
    
    /**
     * Holds messages waiting while a send or receive is active; it is unbounded, so put does not
     * wait for capacity.
     */
    private LinkedBlockingQueue<MessageData> m_requestQueue      = new LinkedBlockingQueue<IccConnection.MessageData>();
    /**
     * Set by send when it hands a message to _send; cleared when a completed send finds the queue
     * empty, or when a queued send fails with nothing left to send. While true, send queues
     * instead of sending.
     */
    private boolean     m_fileSending                           = false;
    private boolean     isClient;
    /**
     * Wall-clock milliseconds of the last accepted attempt; it starts at 0, so the first check
     * passes.
     */
    private long        m_lastAttemptTime;
    private boolean     socketConnected                         = false;
    private String      serviceBundleId;
    private boolean     enterpriseMatch;
    private int         ourPort;
    /**
     * Native connection handle, written under the object lock and swapped to 0 by the close
     * thread.
     */
    private long        handle;
    private boolean     sending                                 = false;
    private boolean     receiving                               = false;

    /**
     * File names of the last completed incoming message, built by onFinishedReceivingDataCallback
     * and set back to null when the next chunk arrives.
     */
    private String[]    attachments;
    /**
     * Handed to IccManager with each received chunk; readBufferDataSize records how many bytes
     * that chunk reported.
     */
    private final byte[] readBuffer                             = new byte[readBufferSize];
    private int         readBufferDataSize;
    private boolean     lastBlock;
    /**
     * Allocated on the first send that passes the connection checks; FileDataSenderThread has
     * IccManager fill it and passes it to _sendDataForFile.
     */
    private byte[]      writeBuffer;
    
    private String      messageType                             = kMsgTypeEmpty;

    private String      peerPkg;
    private String      peerAct;
    /**
     * Certificate and key bytes stored by onReadyToConnectCallback and cleared by
     * onConnectedCallback.
     */
    private byte[]      data1;
    private byte[]      data2;
    private String      currentFilename;
    /**
     * Set by close and never reset, so a closed connection stays closed.
     */
    private boolean     closed;
    /**
     * Route flag of the message currently going out. The completion callback and the sender thread
     * both read it, so it is set just before each _send.
     */
    private boolean     sendingRouteToClient                    = false;
    /**
     * id of the incoming message being received, taken from its command; null when the command has
     * no id.
     */
    private String      receivingRequestID                      = null;
    /**
     * File names of attachments finished so far in the incoming message, changed under
     * m_receiveCallbackSyncObject.
     */
    private Vector<String> attachmentsList                      = new Vector<String>();
    /**
     * Attachments of the message last handed to _send, reported to onMessageSent when the send
     * completes.
     */
    private String[]    sentattachments;
    
    /**
     * Both creators return a handle that is stored only after _handleValid accepts it.
     */
    private native long _createClient(final int port, final String thisBundleId, final int write, final int read);
    private native long _createServer(final String thisBundleId, final int write, final int read);
    
    private native boolean _handleValid(final long handle);
    
    private native int _getPort(final long handle);
    
    private native boolean _send(final long handle, final String command, final String[] attachments);
    
    private native void _close(final long connection);
    
    /**
     * Pushes the given number of writeBuffer bytes for filename; a false result ends the sender
     * loop as an error.
     */
    private native boolean _sendDataForFile(final long handle, final String filename, final byte[] writeBuffer, final int bytesRead, final int fileSize);
    
    /**
     * Records only identity and role; no native handle exists until connect or createServer
     * succeeds.
     */
    IccConnection(final String serviceBundleId, final IccManager iccManager, final boolean isClient)
    {
        GTLog.DBGPRINTF(16, TAG, "IccConnection ( " + serviceBundleId + " ) IN\n");
        this.serviceBundleId = serviceBundleId;
        
        this.iccManager = iccManager;
        this.isClient = isClient;
        
    }
    
    /**
     * Posts one queue step to the main looper, so the queued send runs on the main thread rather
     * than on the callback's thread. Each post sends at most one message, and the next one is
     * posted by the completion or failure path.
     */
    private void handleMessageLevelQueue()
    {
        Handler myhandler = new Handler(GTBaseContext.getInstance().getApplicationContext().getMainLooper());
        
        myhandler.post(new Runnable()
            {
            private void processSendQueue()
            {

                GTLog.DBGPRINTF(16, TAG, "+ handleMessageLevelQueue: process queue\n");

                MessageData messageDataToSend;
                
                try
                {
                    // take waits until a message is present; every caller checks isEmpty before
                    // posting.
                    messageDataToSend = m_requestQueue.take();
                } catch (Exception ie)
                {
                    GTLog.DBGPRINTF(12, TAG, "Exception on take: " + ie.getMessage() + "\n");
                    
                    return;
                }
                GTLog.DBGPRINTF(16, TAG, "+ handleMessageLevelQueue: send\n");

                // The shared route and attachment fields are set before _send, so the completion
                // callback and sender thread see this message's values.
                sendingRouteToClient = messageDataToSend.m_routeToClient;
                sentattachments = messageDataToSend.m_attachments;
                if (!_send(handle, messageDataToSend.m_command, messageDataToSend.m_attachments))
                {
                    GTLog.DBGPRINTF(12, TAG, "- handleMessageLevelQueue: send failed\n");
                    // On failure, the next queued message is posted under the send lock; if the
                    // queue is empty, m_fileSending is cleared so a later send goes out directly.
                    synchronized (m_sendCallbackSyncObject)
                    {
                        if (!m_requestQueue.isEmpty())
                        {
                            handleMessageLevelQueue();
                        }
                        else
                        {
                            m_fileSending = false;
                        }
                    }
                }

            }
            
            public void run()
            {
                processSendQueue();
            }
        });
        
    }
    
    private void onClosingCallback()
    {

        // Marks the socket down before notifying the static IccManager.onClosing, then close sets
        // closed and frees the handle.
        GTLog.DBGPRINTF(16, TAG, "+ IccConnection(" + type() + ").onClosingCallback\n");
        synchronized (this)
        {
            socketConnected = false;
        }
        IccManager.onClosing(this);
        close();
        GTLog.DBGPRINTF(16, TAG, "- IccConnection(" + type() + ").onClosingCallback\n");

    }
    
    private boolean onConnectedCallback(byte[] serverCert)
    {
        // Drops the certificate and key buffers and marks the socket connected, then lets
        // IccManager accept or reject the peer certificate according to this side's role. A false
        // result reverts socketConnected and is returned.
        GTLog.DBGPRINTF(16, TAG, "IccConnection(" + type() + ").onConnectedCallback\n");
        synchronized (this)
        {
            data1 = null;
            data2 = null;
            socketConnected = true;
        }
        boolean result;
        
        if (isClient)
        {
            result = iccManager.onClientConnected(this, serverCert);
        } else
        {
            result = iccManager.onServerConnected(this, serverCert);
        }
        if (!result)
        {
            synchronized (this)
            {
                socketConnected = result;
            }
        }
        return result;
    }
    
    private void onErrorCallback(final int errCode, final String message)
    {
        // Ignored once closed, so repeated errors are reported once. Otherwise close runs first,
        // so isClosed is already true when IccManager is told.
        GTLog.DBGPRINTF(12, TAG, "IccConnection(" + type() + ").onErrorCallback code=" + errCode + " message=" + message + "\n");
        
        if (isClosed())
        {
            return;
        }

        close();
        
        iccManager.onConnectionError(this, isClient, message);
    }
    
    private void onFinishedReceivingDataCallback(final String filename)
    {
        // Copies attachmentsList into attachments and clears the list and receiving under the
        // receive lock, then reports the message. A queued send is started here only when no send
        // is active.
        GTLog.DBGPRINTF(16, TAG, "+ IccConnection(" + type() + ").onFinishedReceivingDataCallback numAttachments=" + attachmentsList.size() + "\n");

        synchronized (m_receiveCallbackSyncObject)
        {
            final int n = attachmentsList.size();
            attachments = new String[n];
            for (int i = 0; i < n; i++)
            {
                attachments[i] = attachmentsList.elementAt(i);
            }
            attachmentsList.clear();
            receiving = false;
        }
        
        iccManager.onReceiveMessage(this, filename);

        if (!m_fileSending)
        {
            if (!m_requestQueue.isEmpty())
            {
                GTLog.DBGPRINTF(16, TAG, "+ onFinishedReceivingDataCallback: process queue\n");
                
                handleMessageLevelQueue();
            }
        } else
        {
            GTLog.DBGPRINTF(16, TAG, "+ onFinishedReceivingDataCallback: sending so defer send\n");
        }
        GTLog.DBGPRINTF(16, TAG, "- IccConnection(" + type() + ").onFinishedReceivingDataCallback\n");
    }
    
    private void onFinishedSendingDataCallback()
    {
        GTLog.DBGPRINTF(16, TAG, "IccConnection(" + type() + ").onFinishedSendingDataCallback\n");
        
        // Runs under the send lock, so clearing sending, reporting, and choosing between posting
        // the next queued message and clearing m_fileSending happen as one step against the
        // failure path in processSendQueue.
        final Object syncObject = m_sendCallbackSyncObject;

        synchronized (syncObject)
        {
            sending = false;
            if (sendingRouteToClient)
            {
                GTLog.DBGPRINTF(16, TAG, "+ onFinishedSendingDataCallback: routing to service client listener\n");

            }
            else
            {
                GTLog.DBGPRINTF(16, TAG, "+ onFinishedSendingDataCallback: routing to service listener\n");
            }
            iccManager.onMessageSent(sendingRouteToClient, getPeerId(), sentattachments, lastSentRequestID);

            GTLog.DBGPRINTF(16, TAG, "+ onFinishedSendingDataCallback: process queue on main thread\n");

            if (!m_requestQueue.isEmpty())
            {
                // While receiving, nothing is posted and m_fileSending stays true, so new sends
                // keep being queued.
                if (!isReceiving())
                {
                    handleMessageLevelQueue();
                } else
                {
                    GTLog.DBGPRINTF(12, TAG, "+ onFinishedSendingDataCallback: receiving so defer send\n");
                }
            } else
            {
                GTLog.DBGPRINTF(16, TAG, "+ onFinishedSendingDataCallback: request queue empty setting false\n");
                GTLog.DBGPRINTF(16, TAG, "+ onFinishedSendingDataCallback: isreceiving: " + isReceiving() + "\n");

                m_fileSending = false;
            }
        }

    }
    
    private boolean onReadyToConnectCallback()
    {
        
        GTLog.DBGPRINTF(16, TAG, "IccConnection(" + type() + ").onReadyToConnectCallback\n");
        
        boolean result;
        // IccManager fills both buffers; only on success are the bytes kept in data1 and data2,
        // which onConnectedCallback clears.
        final ByteArrayBuffer bbclientcert = new ByteArrayBuffer(1024);
        final ByteArrayBuffer bbclientkey = new ByteArrayBuffer(1024);
        result = iccManager.getCertKeyAndEun(this, bbclientcert, bbclientkey, null, isClient);
        if (result)
        {
            synchronized (this)
            {
                data1 = bbclientcert.toByteArray();
                data2 = bbclientkey.toByteArray();
            }
        }

        return result;
    }
    
    private boolean onReadyToSendAttachmentDataCallback(final String filename)
    {
        GTLog.DBGPRINTF(16, TAG, "IccConnection(" + type() + ").onReadyToSendAttachmentDataCallback filename=<ELIDED>\n");
        
        // Streams the file on its own thread and returns at once, so the callback's thread is not
        // held for the transfer.
        final FileDataSenderThread sender = new FileDataSenderThread(iccManager, filename, this);
        
        sender.start();
        
        return true;
    }
    
    private boolean onReceiveAttachmentDataCallback(final int bytesRead, final String filename, final boolean finished, final String command)
    {


        // On a message's first chunk (messageType empty) the command is parsed for its id and its
        // kind: a service-id key means request, anything else means response. For example,
        // {"id":"7"} gives receivingRequestID "7" and bResponse true. A parse failure returns
        // false before any state changes.
        GTLog.DBGPRINTF(16, TAG, "+ IccConnection(" + type() + ").onReceiveAttachmentData\n");
        
        boolean retCode;
        
        final Object syncObject = m_receiveCallbackSyncObject;
        
        GTLog.DBGPRINTF(16, TAG, "+ IccConnection(" + type() + ").onReceiveAttachmentData send state " + m_fileSending + "\n");
        GTLog.DBGPRINTF(16, TAG, "+ IccConnection(" + type() + ").onReceiveAttachmentData receive state is " + receiving + "\n");
        if ( messageType.length() == 0 )
        {
            receivingRequestID = null;
            try 
            {
                JSONObject jsonCommand = new JSONObject(command);
                {
                    if ( jsonCommand.has( "id" ) )
                    {
                        receivingRequestID = jsonCommand.optString( "id" );
                    }
                    if ( jsonCommand.has( "service-id" ) )
                    {
                        messageType = kMsgTypeRequest;
                    }
                    else 
                    {
                        messageType = kMsgTypeResponse;
                    }
                }
            } catch ( JSONException e ) 
            {
                GTLog.DBGPRINTF(12, TAG, "Can't determine message type" + "\n");
                return false;
            }
        }

        // Every message not classified as a request is treated as a response.
        final boolean bResponse = !(messageType.equals(kMsgTypeRequest));
        

        synchronized (syncObject)
        {
            // A new chunk discards the attachment array of the previous message.
            if (attachments != null)
            {
                attachments = null;
            }
            // A finished file joins attachmentsList and resets messageType, so the next file's
            // first chunk parses its command again.
            if (finished )
            {
                attachmentsList.add(filename);
                
                messageType = kMsgTypeEmpty;
            }
            currentFilename = filename;
            readBufferDataSize = bytesRead;
            lastBlock = finished;
        }


        // Called outside the receive lock; IccManager's answer becomes this callback's result.
        retCode = iccManager.onReceiveAttachmentData(readBuffer, filename, finished, bytesRead, bResponse, receivingRequestID);
        
        GTLog.DBGPRINTF(16, TAG, "-  IccConnection(" + type() + ").onReceiveAttachmentData " + retCode + "\n");
        return retCode;
    }
    
    private void onWillStartReceivingAttachmentDataCallback(  final String filename, final long fileSize, final String command)
    {
        GTLog.DBGPRINTF(16, TAG, "+  IccConnection(" + type() + ").onWillReceiveAttachmentDataCallback\n");

        // Classifies the command the same way, but in local variables only; the field
        // receivingRequestID is shadowed and left unchanged. A parse failure skips the IccManager
        // notification.
        boolean bResponse = false;
        String receivingRequestID = null;
        try
        {
            JSONObject jsonCommand = new JSONObject(command);
            {
                if ( jsonCommand.has( "id" ) )
                {
                    receivingRequestID = jsonCommand.optString( "id" );
                }
                if ( !jsonCommand.has( "service-id" ) )
                {
                    bResponse = true;
                }
            }
        } catch ( JSONException e ) 
        {
            GTLog.DBGPRINTF(12, TAG, "Can't determine message type" + "\n");
            return;
        }
        

        final Object syncObject = m_receiveCallbackSyncObject;
        
        synchronized (syncObject)
        {
            iccManager.onReceivingAttachmentFile(this, filename, fileSize, bResponse, receivingRequestID);
        }
        GTLog.DBGPRINTF(16, TAG, "-  IccConnection(" + type() + ").onWillReceiveAttachmentDataCallback\n");
    }
    
    private void onWillStartReceivingAttachmentsCallback( final int numAttachments, final String jsonString)
    {
        GTLog.DBGPRINTF(16, TAG, "+  IccConnection(" + type() + ").onWillReceiveAttachmentsCallback\n");
        // Same classification for the start of a message with several attachments, reported
        // together with its attachment count.
        boolean bResponse = false;
        String receivingRequestID = null;
        try
        {
            JSONObject jsonCommand = new JSONObject(jsonString);
            {
                if ( jsonCommand.has( "id" ) )
                {
                    receivingRequestID = jsonCommand.optString( "id" );
                }
                if ( !jsonCommand.has( "service-id" ) )
                {
                    bResponse = true;
                }
            }
        } catch ( JSONException e ) 
        {
            GTLog.DBGPRINTF(12, TAG, "Can't determine message type" + "\n");
            return;
        }
        
        final Object syncObject = m_receiveCallbackSyncObject;
        
        synchronized (syncObject)
        {
            iccManager.onReceivingAttachments(this, numAttachments, bResponse, receivingRequestID);
        }
        GTLog.DBGPRINTF(16, TAG, "-  IccConnection(" + type() + ").onWillReceiveAttachmentsCallback\n");
    }

    private String type()
    {
        return (isClient) ? "c" : "s";
    }

    boolean checkAndSetConnectionTimestamp()
    {
        // Returns false when fewer than DEBOUNCE_TIMEOUT ms have passed since the last accepted
        // attempt, and leaves the timestamp as it is. For example, after an attempt accepted at t,
        // a call at t+3000 returns false and one at t+5000 returns true and records t+5000.
        final long now = new Date().getTime();
        
        if (now - m_lastAttemptTime < DEBOUNCE_TIMEOUT)
        {
            return false;
        }
        m_lastAttemptTime = now;
        return true;
    }
    
    public void close()
    {
        GTLog.DBGPRINTF(16, TAG, "+ IccConnection close\n");
        // Flags change under the lock before the native close, so isClosed is true as soon as this
        // returns. The handle is swapped to 0 and _close runs on a new thread, off the caller's
        // thread.
        if (!isClosed())
        {
            synchronized (this)
            {
                socketConnected = false;
                sending = false;
                receiving = false;
                closed = true;
            }
            new Thread()
            {
                @Override
                public void run()
                {
                    final long connection;
                    synchronized (IccConnection.this)
                    {
                        connection = handle;
                        handle = 0;
                    }
                    _close(connection);
                }
            }.start();
        }
        GTLog.DBGPRINTF(16, TAG, "- IccConnection close\n");
    }
    
    boolean connect(final int port)
    {
        // Allowed only in the client role with a positive port. The handle is kept only if
        // _handleValid accepts it; otherwise the rejected value is logged as the error.
        GTLog.DBGPRINTF(16, TAG, "+ IccConnection.connect port=" + port + "\n");
        if (!isClient)
        {
            GTLog.DBGPRINTF(12, TAG, "- IccConnection.connect - client can't be created as server\n");
            return false;
        }
        if (port <= 0)
        {
            GTLog.DBGPRINTF(12, TAG, "- IccConnection.connect - can't connect as port not set\n");
            return false;
        }

        final long clientHandle = _createClient(port, serviceBundleId, readBufferSize, writeBufferSize);
        if (_handleValid(clientHandle))
        {
            synchronized (this)
            {
                handle = clientHandle;
            }
            GTLog.DBGPRINTF(16, TAG, "- IccConnection.connect ok\n");
            return true;
        }
        GTLog.DBGPRINTF(12, TAG, "- IccConnection.connect FAILED error=" + clientHandle + "\n");
        return false;
    }
    
    boolean createServer()
    {
        // Allowed only in the server role. Stores the handle, then keeps the port reported by the
        // native server in ourPort; a port of zero or less returns false.
        GTLog.DBGPRINTF(16, TAG, "+ IccConnection.createServer\n");
        if (isClient)
        {
            GTLog.DBGPRINTF(12, TAG, "- IccConnection.createServer - client can't be created as server\n");
            return false;
        }
        final long serverHandle = _createServer(peerPkg, readBufferSize, writeBufferSize);
        if (_handleValid(serverHandle))
        {
            synchronized (this)
            {
                handle = serverHandle;
                final int p = _getPort(serverHandle);
                if (p <= 0)
                {
                    GTLog.DBGPRINTF(12, TAG, "- IccConnection.createServer Invalid port: " + ourPort + "\n");
                    return false;
                }
                ourPort = p;
            }

            GTLog.DBGPRINTF(16, TAG, "- IccConnection.createServer port=" + ourPort + "\n");
            return true;
        }
        GTLog.DBGPRINTF(12, TAG, "- IccConnection.createServer - SERVER CREATION FAILED error=" + serverHandle + "\n\n\n");
        return false;
    }
    
    @Override
    public void finalize() throws Throwable
    {
        // Releases the native handle if the object is collected without being closed; close does
        // nothing when already closed.
        close();
        super.finalize();
    }
    
    String getApplicationName()
    {
        // Takes the service bundle id as client or peerPkg as server. If it contains the fixed
        // service name, the text before it, less the one separating character, is returned; for
        // example, a name starting at index 8 yields the first 7 characters.
        String p = (isClient) ? getServiceBundleId() : getPeerPkg();
        
        String s = "com.solmetro.gd.service.GDIccService";
        
        String pkg;
        if (p != null && p.indexOf(s) != -1)
        {
            pkg = p.substring(0, p.indexOf(s) - 1);
        } else
        {
            pkg = p;
        }
        
        return pkg;
    }

    synchronized String[] getAttachments()
    {
        return attachments;
    }
    
    String getPeerAct()
    {
        return peerAct;
    }
    
    String getPeerId()
    {
        // Identity reported with sends: the service bundle id as client, peerPkg as server.
        return isClient ? serviceBundleId : peerPkg;
    }
    
    String getPeerPkg()
    {
        return peerPkg;
    }
    
    public synchronized int getPort()
    {
        return ourPort;
    }
    
    String getServiceBundleId()
    {
        return serviceBundleId;
    }
    
    synchronized boolean isClosed()
    {
        return closed;
    }
    
    boolean isEnterpriseUserMatch()
    {
        return enterpriseMatch;
    }
    
    synchronized boolean isReceiving()
    {
        return receiving;
    }
    
    synchronized boolean isSending()
    {
        return sending;
    }
    
    synchronized boolean isSocketConnected()
    {
        return socketConnected;
    }
    
    boolean isThisTheClient()
    {
        return isClient;
    }
    
    int send(final JSONObject message, final String[] attachments)
    {
        // Returns 0 when the message is sent or queued, 500 for a null message or a closed or
        // unconnected socket, and 503 when _send or the queue put fails.
        int rc = 0;
        
        
        if (message == null)
        {
            GTLog.DBGPRINTF(12, TAG, "- send failed - command is null\n");
            return 500;
        }
        // Commands carrying "service-id" are routed to the service client listener when the send
        // completes. The shared flag is set when the message actually goes out, since the sender
        // thread reads it as well.
        final boolean routeToClient = message.has( "service-id" );
        
        GTLog.DBGPRINTF(16, TAG, "+ send\n");
        if (isClosed())
        {
            GTLog.DBGPRINTF(12, TAG, "- send failed - connection/socket closed\n");
            return 500;
        }
        if (!isSocketConnected())
        {
            GTLog.DBGPRINTF(12, TAG, "- send failed - connection/socket not connected\n");
            return 500;
        }
        // Allocated before any send, so FileDataSenderThread has a buffer to fill.
        if (writeBuffer == null)
        {
            writeBuffer = new byte[writeBufferSize];
        }

        // Sends directly only when no send is active and nothing is being received; otherwise the
        // message is queued with its route flag.
        if (!m_fileSending && !isReceiving())
        {
            GTLog.DBGPRINTF(16, TAG, "****** Clear - process immediately\n");
            // The send slot is claimed before _send, so any send issued in the meantime is queued.
            m_fileSending = true;
            sendingRouteToClient = routeToClient;
            
            if (!_send(handle, message.toString(), attachments))
            {
                rc = 503;
            }
            else 
            {
                sentattachments = attachments;
            }
        } else
        {
            if (m_fileSending)
            {
                GTLog.DBGPRINTF(16, TAG, "***** Sending - put on queue\n");
            } else
            {
                GTLog.DBGPRINTF(16, TAG, "***** Receiving - put on queue\n");
            }
            // MessageData copies the attachment array, so later changes by the caller do not reach
            // the queued message.
            MessageData msg = new MessageData(message.toString(), attachments);
            msg.m_routeToClient = routeToClient;
            try
            {
                m_requestQueue.put(msg);
            } catch (Exception ie)
            {
                GTLog.DBGPRINTF(12, TAG, "Exception on put: " + ie.getMessage() + "\n");

                return 503;
            }
        }
        
        return rc;
    }
    
    void setClientState(final boolean isClient)
    {
        // Changes the role after construction; connect, createServer, type and getPeerId all
        // follow it.
        this.isClient = isClient;
    }
    
    void setEnterpriseUserMatch(final boolean match)
    {
        enterpriseMatch = match;
    }
    
    void setReplyData(final String serviceBundleId, final String peerPkg, final String peerAct)
    {
        
        this.serviceBundleId = serviceBundleId;
        this.peerPkg = peerPkg;
        this.peerAct = peerAct;
    }
    
    /**
     * Streams one attachment. Each pass has IccManager fill writeBuffer and report the chunk
     * length and file size, checks that the size is stable and non-negative and no smaller than
     * the chunk, waits while a receive is in progress, and sends the chunk. It stops when the
     * total sent reaches the size. On failure it reports a connection error if still open, then
     * closes the connection.
     */
    private final class FileDataSenderThread extends Thread
    {
        private IccManager      m_manager;
        private IccConnection   m_connection;
        private String          m_filename;
        public FileDataSenderThread(final IccManager manager, final String filename, IccConnection connection)
        {
            m_manager = manager;
            m_filename = filename;
            m_connection = connection;
        }
        
        @Override
        public void run()
        {
            // Read back after each manager call as the length of the current chunk.
            final GTInteger bytesRead = new GTInteger(writeBufferSize);
            final GTInteger fileSize = new GTInteger(0);
            
            GTLog.DBGPRINTF(16, TAG, "+ FileDataSenderThread: entering loop for <ELIDED>\n");
            int totalBytesSent = 0;
            // Starts at 0 and takes the first reported size, so any later change of size fails the
            // transfer.
            int totalBytesToSend = totalBytesSent;
            boolean first = true;
            boolean ok = true;
            do
            {
                GTLog.DBGPRINTF(16, TAG, "+ FileDataSenderThread: fetching data\n");
                if (sendingRouteToClient)
                {

                    GTLog.DBGPRINTF(16, TAG, "+ FileDataSenderThread: routing to service client listener\n");

                }
                else
                {

                    GTLog.DBGPRINTF(16, TAG, "+ FileDataSenderThread: routing to service listener\n");
                }
                
                ok = m_manager.onReadyToSendAttachmentData(writeBuffer, bytesRead, m_filename, fileSize, sendingRouteToClient, first, lastSentRequestID);
                
                
                final int currentBytesRead = bytesRead.getValue();
                
                GTLog.DBGPRINTF(16, TAG, "+ FileDataSenderThread: data size: " +currentBytesRead + " bytes " + "\n");
                final int currentFileSize = fileSize.getValue();
                
                // For example, a 20000-byte file in 8192-byte chunks sends 8192, 8192 and 3616
                // bytes and breaks when the total reaches 20000; a zero-size file sends one empty
                // chunk and stops.
                if (totalBytesToSend == 0)
                {
                    totalBytesToSend = currentFileSize;
                }
                if (totalBytesToSend != currentFileSize)
                {
                    GTLog.DBGPRINTF(12, TAG, "+ FileDataSenderThread: file size has changed! was: " + totalBytesToSend + "now:" + currentFileSize + "\n");
                    ok = false;
                }
                else if (currentFileSize < 0)
                {
                    GTLog.DBGPRINTF(12, TAG, "+ FileDataSenderThread: error file size can not be negative" + "\n");
                    ok = false;
                }
                else if (currentBytesRead > currentFileSize)
                {
                    GTLog.DBGPRINTF(12, TAG, "+ FileDataSenderThread: file size inconsistency error 0. byteWritten=" + currentBytesRead+ " fileSize=" + currentFileSize+"\n");
                    ok = false;
                }
                
                if (ok)
                {
                    
                    GTLog.DBGPRINTF(16, TAG, "+ FileDataSenderThread: sending data for <ELIDED>\n");
                    if (!isClosed())
                    {

                        // Chunks are not sent during an incoming message; the thread polls every
                        // SEND_WAIT ms until receiving clears.
                        while ( isReceiving() )
                        {
                            GTLog.DBGPRINTF(16, TAG, "+ FileDataSenderThread: receiving so wait 100ms\n");

                            try
                            {
                                Thread.sleep(SEND_WAIT);
                            } catch (Exception e)
                            {
                            }
                            
                        }
                        // A false result ends the loop at the next check; the total still counts
                        // this chunk.
                        ok = _sendDataForFile(handle, m_filename, writeBuffer, currentBytesRead, currentFileSize);
                        
                        totalBytesSent += currentBytesRead;
                        
                        if (totalBytesSent >= totalBytesToSend)
                        {
                            break;
                        }
                    } else
                    {
                        GTLog.DBGPRINTF(16, TAG, "- FileDataSenderThread: connection closed\n");
                        ok = false;
                    }
                } else
                {
                    GTLog.DBGPRINTF(12, TAG, "- FileDataSenderThread: FAILED TO SEND " + "\n");
                    break;
                }
                // Tells the manager on every later call that this is not the first chunk.
                first = false;
                
            } while (ok && !isClosed());
            
            if (!ok)
            {
                GTLog.DBGPRINTF(12, TAG, "+ FileDataSenderThread: error sending data" + "\n");
                if (!isClosed())
                {
                    iccManager.onConnectionError(m_connection, m_connection.isClient, "error sending data");
                }
                close();
            }

            GTLog.DBGPRINTF(16, TAG, "- FileDataSenderThread: finished\n");
            
        }
    }
    
    
    /**
     * Queue entry holding the command text, a copy of the attachment array (null stays null) and
     * the route flag set by send.
     */
    private final class MessageData
    {
        public String m_command;
        
        public String[] m_attachments;
        
        public boolean m_routeToClient;
        public MessageData( final String command, final String[] attachments )
        {
            m_command = command;
            if ( attachments != null )
            {
                m_attachments = new String[attachments.length];
                System.arraycopy( attachments, 0, m_attachments, 0, attachments.length);
            }
        }
    }

    /**
     * Separate locks for send-side and receive-side callback state, so send completion and receive
     * bookkeeping do not block each other or the object monitor used by the synchronized getters.
     */
    private final Object m_sendCallbackSyncObject = new Object();
    private final Object m_receiveCallbackSyncObject = new Object();

}
