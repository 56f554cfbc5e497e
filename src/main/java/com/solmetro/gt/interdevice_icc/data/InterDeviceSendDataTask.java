package com.solmetro.gt.interdevice_icc.data;

import android.os.Bundle;
import android.util.Base64;

import com.solmetro.gt.containercomms.invoke.SideChannelSignallingServiceImpl;
import com.solmetro.gt.icc.GTInteger;
import com.solmetro.gt.icc.IccCommand;
import com.solmetro.gt.icc.ServiceClientListener;
import com.solmetro.gt.icc.ServiceListener;
import com.solmetro.gt.interdevice_icc.InterDeviceConnection;
import com.solmetro.gt.ndkproxy.util.GTLog;

/**
 * Sends one message over the side channel. The encrypted parameters JSON goes first, then each
 * attachment in chunks of up to writeBufferSize bytes pulled from the listener. Success is
 * reported once, after the last chunk, and any failure reports error 500 and stops.
 */
public final class InterDeviceSendDataTask implements Runnable {
    private static final String TAG = InterDeviceSendDataTask.class.getSimpleName();
    /**
     * 8 KiB is both the chunk size and the buffer capacity handed to the listener through
     * bytesRead.
     */
    private static final int writeBufferSize = 8 * 1024;
    private boolean mIsRequest;
    
    private String mPackageName;
    private IccCommand mCommand;
    private SideChannelSignallingServiceImpl mSideChannel;
    private String mParameters;
    private String mRequestID;
    private String[] mAttachments;
    private InterDeviceConnection mDeviceConnection;
    private ServiceClientListener mServiceClientListener;
    private ServiceListener mServiceListener;
    private int mFrontRequestType;


    private int mSequence_id;

    public InterDeviceSendDataTask(String packageName, IccCommand command,
                                   String requestID, String parameters, String[] attachments,
                                   SideChannelSignallingServiceImpl sidechannel,
                                   ServiceClientListener serviceClientListener,
                                   ServiceListener serviceListener,
                                   InterDeviceConnection deviceConnection,
                                   int frontRequestType,
                                   boolean isRequest) {
        mPackageName = packageName;
        mSideChannel = sidechannel;
        mCommand = command;
        mParameters = parameters;
        mRequestID = requestID;
        mAttachments = attachments;
        mServiceClientListener = serviceClientListener;
        mServiceListener = serviceListener;
        mDeviceConnection = deviceConnection;
        mSequence_id = 0;
        mFrontRequestType = frontRequestType;
        mIsRequest = isRequest;
    }
    
    /**
     * Each call advances mSequence_id, so the first bundle carries 0.
     */
    private Bundle createAndPopulateBundle() {
        Bundle params = new Bundle();

        // Providing these as extra data in the intent, so create and send - then just send data
        params.putLong("timestampKey", System.currentTimeMillis());
        params.putString("interd_data_request_id", mRequestID);
        params.putString("interd_destination_addr", mPackageName);
        params.putInt("interd_data_sequence_id", mSequence_id);
        params.putInt("interd_front_request_type", mFrontRequestType);
        
        mSequence_id++;
        return params;
    }
    
    private void messageSentError(String sendError) {
        GTLog.DBGPRINTF(16, TAG, " Message Sent Error. Error = " + sendError + "\n");
        
        // mIsRequest picks the client listener when this side sent a request, and the service
        // listener when it is replying.
        if (mIsRequest == true) {
            mServiceClientListener.onConnectionError(mPackageName, 500, sendError, mRequestID);            
        } else {
            mServiceListener.onConnectionError(mPackageName, 500, sendError, mRequestID);
        }
    }
    
    private void messageSentSuccess() {
        GTLog.DBGPRINTF(16, TAG, " Message Sent Success. Informing Client\n");
        
        if (mIsRequest == true) {
            mServiceClientListener.onMessageSent(mPackageName, mRequestID, mAttachments);
        } else {
            mServiceListener.onMessageSent(mPackageName, mRequestID, mAttachments);
        }
        
    }

    @Override
    public void run() {
        GTLog.DBGPRINTF(16, TAG, " Send ICC Data \n");

        if (mCommand != IccCommand.INTER_DEVICE_DATA) {
            GTLog.DBGPRINTF(16, TAG, " Error - Non Data Command Received\n");
            messageSentError(" Error - Non Data Command Received");
            return;
        } 
            
        Bundle params = createAndPopulateBundle();

        // getBytes uses the platform default charset, which is UTF-8 on Android and matches the
        // receiver's UTF-8 decoding.
        byte [] encryptedData = mDeviceConnection.encryptDataToSend(mParameters.getBytes()); 
        // Null or empty encryption output means there is nothing to send.
        if (encryptedData == null || encryptedData.length == 0) {
            GTLog.DBGPRINTF(12, TAG, " Error - No Encrypted Data to Send\n");
            messageSentError(" Error - No Encrypted Data to Send");
            return;
        }
        
        int message_type;
        // Let's see if we have any attachments 
        if (mAttachments == null || mAttachments.length == 0) {
            GTLog.DBGPRINTF(16, TAG, " No File Attachements to send. Just Parameters \n");
            // 9 is 0x8|0x1: parameters that are also the last block, so the receiver delivers at
            // once. 1 means parameters with attachments following.
            message_type = 9;
        } else {
            message_type = 1;
        }
        params.putString("interd_data_body", Base64.encodeToString(encryptedData, Base64.DEFAULT));
        params.putInt("interd_message_type", message_type);
        
        int result = mSideChannel.sendSideChannelData(mPackageName, mCommand, params);

        // The side channel returns 1 on success, and any other value is an error code.
        if (result != 1) {
            messageSentError(" Error - Send Data Failed with error = " + result);
        } else {

            // We've sent the JSON; unless bit 8 is set, file attachments follow
            if ((message_type & 8) == 8) {
                // No attachments, send OK message to service and get out of here
                messageSentSuccess();
                return;
            } else {
                // We have attachments - send them
                for (int file = 0; file < mAttachments.length; file++) {
                    // Now we need to loop through and send parcels of data to the other side

                    GTLog.DBGPRINTF(16, TAG,
                        " Number Files to send = " + mAttachments.length + "\n");
                    String filename = mAttachments[file];
                    // Only the last attachment's final chunk carries 0x8.
                    boolean final_file = file == mAttachments.length - 1;

                    // bytesRead starts at the buffer size and startPos at 0. The listener updates
                    // both, and they are not reset between chunks of one file.
                    GTInteger bytesRead = new GTInteger(writeBufferSize);
                    GTInteger startPos = new GTInteger(0);

                    // Big Byte buffer to go into when we read data from the file
                    byte[] data = new byte[writeBufferSize];

                    boolean requestbytes = true;
                    int offset = 0;
                    int total_bytes_read = 0;

                    boolean ok;
                    // Requests the data from the ICC client implementation and passes it over the side channel
                    while (requestbytes) {
                        // Each chunk goes in a fresh bundle with the next sequence id
                        params = createAndPopulateBundle();

                        if (mIsRequest == true) {
                            ok = mServiceClientListener.onReadyToSendAttachmentData(data, bytesRead, filename, startPos, true, mRequestID);
                        } else {
                            ok = mServiceListener.onReadyToSendAttachmentData(data, bytesRead, filename, startPos, true, mRequestID);
                        }

                        if (ok) {
                            // The startPos value from the first chunk is the byte count at which
                            // the file is complete. For example, a first startPos of 20000 gives
                            // chunks of 8192, 8192 and 3616, and after the third total_bytes_read
                            // is 20000 and the loop ends. A first startPos of 0 ends the file
                            // after one chunk.
                            int startOffset = startPos.getValue();
                            
                            // After the first file data block, keep the value taken from it
                            if (offset != 0) startOffset = offset;

                            total_bytes_read += bytesRead.getValue();

                            // A full buffer is encrypted as it is. A short one is copied to its
                            // exact length, so stale bytes from an earlier chunk are not sent.
                            if (bytesRead.getValue() == writeBufferSize) {
                                // Read a regular block size of data - encrypt the entire block
                                encryptedData = mDeviceConnection.encryptDataToSend(data);
                            } else {
                                // Short block size of data - might just be the last chunk so get the number of bytes and send
                                byte[] outgoingData = new byte[bytesRead.getValue()];
                                System.arraycopy(data, 0, outgoingData, 0, bytesRead.getValue());

                                encryptedData = mDeviceConnection.encryptDataToSend(outgoingData);
                            }

                            if (encryptedData == null || encryptedData.length == 0) {
                                GTLog.DBGPRINTF(12, TAG, " Error - No Encrypted " +
                                        "Data to Send\n");
                                messageSentError("Error - No Encrypted Data to Send");
                                return;
                            }

                            params.putString("interd_data_body", Base64.encodeToString
                                (encryptedData, Base64.DEFAULT));
                            params.putString("interd_data_filename", filename);
                            // If it's the last chunk, look at the side message type
                            if (total_bytes_read >= startOffset) {
                                requestbytes = false;
                                if (final_file) {
                                    message_type = 14; // 0x00000008+0x00000004+0x00000002    
                                } else
                                // 0x00000002+0x00000004 - This is a data chunk with a filename, the last chunk of data currently on the wire
                                    message_type = 6;
                            } else {
                                // Just a chunk with a filename - middle of file transfer, 
                                //  0x00000002 - Message is an filename Attachment
                                message_type = 2;
                            }
                            // The receiver reads 0x4 as the last chunk of a file and 0x8 as the
                            // end of the message. Only the last chunk of the last file carries
                            // 0x8, which makes the receiver deliver the held parameters.
                            params.putInt("interd_message_type", message_type);
                            // Send the data over the connection to the recipient
                            result = mSideChannel.sendSideChannelData(mPackageName, mCommand, params);

                            if (result != 1) {
                                messageSentError(" Error - Send Data Failed with error = " + result);
                                // If it fails, just get out - most likely won't be able to recover if one fails
                                return;
                            }
                            offset = startOffset;
                        } else {
                            messageSentError(" Error - Requesting File Data Failed with error = " + ok);
                            // If it fails, just get out - most likely won't be able to recover if one fails
                            return;
                        }
                    }
                }
            }

            // All files sent successfully - tell the application
            messageSentSuccess();
        }
    }
}
