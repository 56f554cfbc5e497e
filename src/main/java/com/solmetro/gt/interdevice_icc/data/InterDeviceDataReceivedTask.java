/*
 * Handles one inter-device data block received from a peer. It decodes the Base64 body, decrypts
 * it through the connection, and then either parses a JSON parameters block or hands a file chunk
 * to a listener. Bit flags in the message type choose the path. Parameters that arrive ahead of
 * attachments are stored as the connection's current RX message. Later chunk tasks read that
 * stored state to pick a listener and to map each filename to one inbox path. The final block
 * delivers the message: requests go to the service listener, and responses and errors go to the
 * client listener.
 */
package com.solmetro.gt.interdevice_icc.data;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Base64;

import com.solmetro.gt.icc.AppControl;
import com.solmetro.gt.icc.FrontParams;
import com.solmetro.gt.icc.ICCController;
import com.solmetro.gt.icc.IccCommand;
import com.solmetro.gt.icc.IccVersion;
import com.solmetro.gt.icc.ServiceClientListener;
import com.solmetro.gt.icc.ServiceListener;
import com.solmetro.gt.interdevice_icc.InterDeviceConnection;
import com.solmetro.gt.interdevice_icc.InterDeviceUtils;
import com.solmetro.gt.ndkproxy.icc.ICCCoreProtocolHelpers;
import com.solmetro.gt.ndkproxy.icc.IccJsonCommandProcessor;
import com.solmetro.gt.ndkproxy.util.GTLog;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;

public final class InterDeviceDataReceivedTask implements Runnable {
    private static final String TAG = InterDeviceDataReceivedTask.class.getSimpleName();
    private final ServiceClientListener mServiceClientListener;
    private final ServiceListener mServiceListener;
    private final AppControl mAppControl;
    private IccCommand mCommand;
    private String mPackageName;
    /**
     * Shared by every task of one incoming message: it decrypts the data and holds the current RX
     * message that links a parameters block to its later file chunks.
     */
    private InterDeviceConnection mDeviceConnection;
    private String mDatabody;
    private String mRequestID;
    /**
     * Bit flags from the sender: 0x1 marks a JSON parameters block, 0x4 the last chunk of one
     * file, and 0x8 the last block of the whole message. A block without 0x1 is handled as file
     * data.
     */
    private int mDataMessageType;
    /**
     * Attachment name as sent by the peer; it keys the stored inbox path so all chunks of one file
     * land in the same place.
     */
    private String mFilename;
    /**
     * Ordinal of ICCController.ForegroundOption, checked after delivery to decide whether to ask
     * the app to come to the front.
     */
    private int mFrontRequestType;

    public InterDeviceDataReceivedTask(String packageName, IccCommand command, String requestID, String databody,
                                       int dataMessageType, String filename, ServiceListener serviceListener,
                                       ServiceClientListener serviceClientListener, AppControl appControl,
                                       InterDeviceConnection deviceConnection, int frontRequestType) {
        mPackageName = packageName;
        mCommand = command;
        mDatabody = databody;
        mRequestID = requestID;
        mDataMessageType = dataMessageType;
        mFilename = filename;
        mServiceListener = serviceListener;
        mServiceClientListener = serviceClientListener;
        mAppControl = appControl;
        mDeviceConnection = deviceConnection;
        mFrontRequestType = frontRequestType;
    }
    
    /**
     * Returns null on null input, on a failed UTF-8 decode or on a JSON parse error, which run()
     * turns into a 500 connection error.
     */
    private InterDeviceDataMessage.MessageParameters processParameters(byte[] parameters) {
        {
            GTLog.DBGPRINTF(16, TAG, "processparams\n");

            if (null == parameters) {
                GTLog.DBGPRINTF(16, TAG, "processparams - null data received\n");
                return null;
            }

            InterDeviceDataMessage.MessageParameters retVal = new InterDeviceDataMessage.MessageParameters();
            String reqstr;

            try {
                reqstr = new String(parameters, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                return null;
            }

            try {
                // The parsed values come back through the holder fields of retVal rather than
                // through a return value.
                IccJsonCommandProcessor.parseMessageObject(
                        reqstr,
                        retVal.mServiceID,
                        retVal.mRequestID,
                        retVal.mVersion,
                        retVal.mMessage,
                        retVal.mMethod,
                        retVal.mParamsHolder,
                        retVal.mCode,
                        retVal.mCustomCode);
            } catch (JSONException e) {
                GTLog.DBGPRINTF(12, TAG,
                        "onReceiveMessage() caught JSONException in parsing: " + e.getMessage() + "\n");
                return null;
            }
            return retVal;
        }
    }
    
    /**
     * Relies on a parameters block having been stored earlier as the current RX message. The
     * sending task in this document sends that block first, with type 1, before chunks of type 2,
     * 6 or 14.
     */
    private void sendReceivedFileData(byte[] databytes, String filename, int message_type, String request_id) {
        GTLog.DBGPRINTF(16, TAG, " sendReceivedFileData\n");
        boolean final_block = false;
        // With the sender's types, 6 and 14 set bit 0x4 and 2 does not.
        if ((message_type & 0x4) == 0x4)
            final_block = true;

        String new_filename = processAndStoreFilename(mFilename);

        boolean ok = false;
        InterDeviceMessageHolder message = mDeviceConnection.getCurrentRXDataMessage();

        // A peer request goes to the service side; any other stored type goes to the client side.
        if (message.getMessageType() == InterDeviceDataMessage.MessageType.ERequest) {
            ok = mServiceListener.onReceiveAttachmentData(databytes, databytes.length, new_filename, final_block, request_id);

        } else {
            ok = mServiceClientListener.onReceiveAttachmentData(databytes, databytes.length, new_filename, final_block, request_id);
        }

        GTLog.DBGPRINTF(16, TAG, " sendReceivedFileData final block = " + final_block + " ok = " + ok + "\n");
    }
    
    
    /**
     * With parameters from this same block, the type is derived from the parsed fields and no
     * attachment names are passed. With null parameters, everything comes from the holder built by
     * earlier blocks, including the inbox paths of the attachments.
     */
    private void sendReceivedMessage(InterDeviceDataMessage.MessageParameters parameters, String request_id) {
        GTLog.DBGPRINTF(16, TAG, " sendReceivedMessage\n");

        InterDeviceDataMessage.MessageType message_type = null;
        InterDeviceDataMessage.MessageParameters new_parameters = null;
        String[] attachment_filenames = null;

        if (parameters == null) {
            // We didn't get a new parameters block - must have been part of a file transfer session set up in the earlier exchange
            InterDeviceMessageHolder message = mDeviceConnection.getCurrentRXDataMessage();
            new_parameters = message.getMessageParameters();
            Object[] file_attachments = message.getAttachmentFilenames().toArray();

            // Copies into a String[] because the listeners take an array of filenames.
            attachment_filenames = Arrays.copyOf(file_attachments, file_attachments.length, String[].class);

            message_type = message.getMessageType();

            // Once we've sent the final block of the file data, clear current RX message holder
            mDeviceConnection.setCurrentRXDataMessage(null);

        } else {
            new_parameters = parameters;
            // Any code other than Integer.MIN_VALUE makes the message an error, even when a
            // service ID is present. For example, a parsed code of 404 yields EError.
            if (new_parameters.mCode.getValue().intValue() != Integer.MIN_VALUE) {
                message_type = InterDeviceDataMessage.MessageType.EError;
            } else {
                // A service ID marks a request, and its absence marks a response.
                if (new_parameters.mServiceID.getValue() != null) {
                    message_type = InterDeviceDataMessage.MessageType.ERequest;
                } else {
                    message_type = InterDeviceDataMessage.MessageType.EResponse;
                }
            }
        }

        if (message_type == InterDeviceDataMessage.MessageType.EError) {      // Error Message

            Bundle errorparams = new Bundle();

            // The payload is added only when the params holder yields a valid Serializable, so an
            // error without a payload still carries its message and codes.
            Serializable payload = ICCCoreProtocolHelpers.getSerializableIfValid(new_parameters.mParamsHolder);

            errorparams.putString("GDServicesBundleTypeKey", "GDBundleTypeError");
            errorparams.putString("GDServicesErrorMessageKey", new_parameters.mMessage.getValue());
            errorparams.putSerializable("GDBundleErrorCode",
                    new_parameters.mCode.getValue());
            errorparams.putSerializable("GDBundleCustomError",
                    new_parameters.mCustomCode.getValue());
            if (payload != null) {
                errorparams.putSerializable("GDBundlePayLoad", payload);
            }
            
            // Reports the request ID parsed from the message, not the one given to this task.
            this.mServiceClientListener.onReceiveMessage(mPackageName, errorparams, attachment_filenames , new_parameters.mRequestID.getValue());

        } else { // Valid Parameters

            // Stays null when there is no valid payload, so listeners can receive a null bundle.
            Bundle params = null;

            Serializable jsonbase = ICCCoreProtocolHelpers.getSerializableIfValid(new_parameters.mParamsHolder);

            if (jsonbase != null) {
                params = new Bundle();
                params.putString("GDServicesBundleTypeKey", "GDBundleTypeObject");
                params.putSerializable("GDBundlePayLoad", jsonbase);

            }

            if (message_type == InterDeviceDataMessage.MessageType.ERequest) { // Service Message
                this.mServiceListener.onReceiveMessage(mPackageName,
                        new_parameters.mServiceID.getValue(),
                        new_parameters.mVersion.getValue(),
                        new_parameters.mMethod.getValue(),
                        params,
                        attachment_filenames,
                        new_parameters.mRequestID.getValue());

            } else { // Request Reply Message
                this.mServiceClientListener.onReceiveMessage(mPackageName, params, attachment_filenames, new_parameters.mRequestID.getValue());
            }
        }
        // Runs after every delivery, errors included. A version that IccVersion.fromString cannot
        // map falls back to V1.
        if (ICCController.ForegroundOption.createFromOrdinal(mFrontRequestType).equals(ICCController.ForegroundOption.PreferPeerInForeground)){
            IccVersion version = IccVersion.fromString(new_parameters.mVersion.getValue());
            if (version == null)
                version = IccVersion.V1;
            FrontParams frontParams = new FrontParams(version);
            mAppControl.becomeForeground(frontParams);
        }

    }
    
    /**
     * Maps a peer filename to Inbox/<generic address of the package>/<time to the
     * millisecond>/<cleaned name> and stores the mapping on the connection. Later chunks and the
     * final delivery then reuse it; for example, ../docs/./a.txt becomes
     * Inbox/<address>/<time>/docs/a.txt.
     */
    @SuppressLint("SimpleDateFormat")
    String processAndStoreFilename(String filename) {
        String newfilename;
        
        // See if we have a filename yet, if not, create one for use through all this data message
        
        newfilename = mDeviceConnection.getCurrentRXDataMessageFileAttachmentValue(filename);
        
        if (newfilename != null) {
            return newfilename;
        }

        // A date/time folder in the path keeps the various attachments that come through apart.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS");
        // Calendar and SimpleDateFormat both use the device's default time zone here.
        Date dateNow = Calendar.getInstance().getTime();
        String sdate = sdf.format(dateNow);
        // A null filename ends the path with the text null, since string concatenation renders
        // null that way.
        newfilename = "Inbox" + "/" + InterDeviceUtils.createGenericAddress(mPackageName) + "/" + sdate + "/" + relativeFilename(filename);
        
        mDeviceConnection.setCurrentRXDataMessageFileAttachment(filename, newfilename);
        
        return newfilename;
    }

    /**
     * Splits on forward and back slashes and drops empty, . and .. segments, so ..\x//./y.txt
     * becomes x/y.txt. A name made only of such segments becomes an empty string.
     */
    private static String relativeFilename(String filename) {
        if (filename == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (String segment : filename.split("[/\\\\]")) {
            if (segment.isEmpty() || segment.equals(".") || segment.equals("..")) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('/');
            }
            sb.append(segment);
        }
        return sb.toString();
    }


    /**
     * Decryption comes first, then parsing or chunk delivery, then the 0x8 check. Type 9 (1+8) is
     * parsed and delivered at once, and type 1 is stored. For type 14 (8+4+2), the last chunk is
     * delivered before sendReceivedMessage reads the stored holder.
     */
    @Override
    public void run() {
        GTLog.DBGPRINTF(16, TAG, " Receive ICC Data \n");
        // The 500 error is reported only when a service listener was supplied; either way the
        // block is dropped.
        if (mCommand != IccCommand.INTER_DEVICE_DATA) {
            GTLog.DBGPRINTF(16, TAG, " Error - Non Data Command Received\n");
            if (mServiceListener != null)
                mServiceListener.onConnectionError(mPackageName, 500, " Error - " +
                    "Non Data Command Received", mRequestID);
            return;
        }

        // Decode the data to a byte array so we can get on and work with it
        byte[] decodedbytes = Base64.decode(mDatabody, Base64.DEFAULT);

        // Ok, we have a bunch of data - if it's a parameters (JSON) block, we need to work out the type of message

        byte[] databytes = mDeviceConnection.decryptReceivedData(decodedbytes);

        InterDeviceDataMessage.MessageParameters parameters = null;
        
        // Any block without bit 0x1 is treated as attachment data, whatever its other bits.
        if ((mDataMessageType & 0x1) == 0x1) {
            // New Parameters
            parameters = processParameters(databytes);

            if (parameters == null) {
                GTLog.DBGPRINTF(16, TAG, " Error - Parameters couldn't be parsed\n");
                if (mServiceListener != null) {
                    mServiceListener.onConnectionError(mPackageName, 500,
                        " Error - Parameters couldn't be parsed", mRequestID);
                }
                return;
            }
        } else {
            // New File Attachment Stream - We have all the info we need to populate this part of the attachment
            sendReceivedFileData(databytes, mFilename, mDataMessageType, mRequestID);
        }
        
        // Data Message Type 8 marks the last block of the message
        if ((mDataMessageType & 0x8) == 0x8) {
            // Send the message and any attachments to the recipient
            sendReceivedMessage(parameters, mRequestID);
            
            // We have our parameters and we need to wait for some file data - store our params for later
        } else if (parameters != null) {
            // A new holder replaces any previous one on the connection, so only one incoming
            // multi-block message is tracked at a time.
            InterDeviceMessageHolder message = new InterDeviceMessageHolder();
            message.setMessageParameters(parameters);
            message.setRequestID(mRequestID);
            mDeviceConnection.setCurrentRXDataMessage(message);
        }
    }
}
