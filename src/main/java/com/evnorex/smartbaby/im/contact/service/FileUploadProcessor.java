/*
 * Uploads a local file over a raw TCP socket and, for chat files, then posts an image or voice
 * message that names it. uploadFile stores the path, name and head-icon flag in fields and hands a
 * Processor to ServiceLoader, whose processRequest runs upload. upload writes a length-prefixed
 * header and the file bytes, then reads a two-int reply and passes it to the handler. The handler
 * calls sendImgMsgToServer on success unless the upload is a head icon. A second uploadFile call
 * before the first finishes overwrites the fields the first still reads.
 */
package com.evnorex.smartbaby.im.contact.service;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.evnorex.smartbaby.SmartBabyApplication;
import com.evnorex.smartbaby.command.CommandHttpRequest;
import com.evnorex.smartbaby.command.OnIMResponseListener;
import com.evnorex.smartbaby.im.contact.model.FriendEntity;
import com.evnorex.smartbaby.im.contact.model.GroupEntity;
import com.evnorex.smartbaby.im.contact.util.MD5FileUtil;
import com.evnorex.smartbaby.im.contact.util.ProgressDialogUtil;
import com.evnorex.smartbaby.im.request.Processor;
import com.evnorex.smartbaby.im.request.ServiceCode;
import com.evnorex.smartbaby.im.request.ServiceError;
import com.evnorex.smartbaby.im.request.ServiceLoader;
import com.evnorex.smartbaby.im.request.listener.ServiceLoadingListener;
import com.evnorex.smartbaby.util.Utilities;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class FileUploadProcessor {
    /**
     * Byte size of each int that DataOutputStream writes, used in the packetLength sum.
     */
    private final int INT_BYTES_LENGTH = 4;
    /**
     * Marks failure messages in msg.what; reply messages leave what at 0 and carry their result in
     * arg2.
     */
    private int UPLOAD_FAIL = 5;
    private String path;
    private String sendFileName;

    /**
     * When true, the upload keeps the given name, shows no progress dialog and sends no chat
     * message afterwards.
     */
    private boolean isHeadIcon = false;

    /**
     * The no-argument Handler binds to the creating thread's Looper and throws if that thread has
     * none, so this object must be built on such a thread.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // arg2 holds the server's reply code and only 1 counts as success; a failure message
            // from processRequest leaves arg2 at 0.
            if (msg.arg2 == 1) {
                Log.i("上传成功", "上传成功");
                if(!isHeadIcon){
                    sendImgMsgToServer();
                }
            }
            if (msg.what == UPLOAD_FAIL) {
                Log.i("上传失败", "上传失败");
            }
        }

    };
    private String mFilename;

    private String ip = "203.0.113.10";
    private int port = 5889;

    /**
     * The arguments are kept in fields because the queued Processor reads mFilename and upload
     * later reads path and isHeadIcon.
     */
    public void uploadFile(String path, String filename, final boolean isHeadIcon, final Context context) {
        this.path = path;
        this.isHeadIcon = isHeadIcon;
        mFilename = filename;
        ServiceLoader.getInstance().disposeProcessor(new Processor() {

            @Override
            public Object getResponseBody() {
                return null;
            }

            @Override
            public long getDelayMillis() {
                return 0;
            }

            @Override
            public void processRequest() throws ServiceError {
                try {
                    upload(mFilename);
                } catch (IOException e) {
                    // An IOException from connecting, reading the file or reading the reply is
                    // posted as UPLOAD_FAIL and rethrown as a connection ServiceError.
                    Message msg = new Message();
                    msg.what = UPLOAD_FAIL;
                    handler.sendMessage(msg);
                    throw new ServiceError(ServiceCode.CONNECTION_ERROR, e.getMessage());
                }
            }

            @Override
            public boolean cancel() {
                return false;
            }

        }, new ServiceLoadingListener() {
            private ProgressDialog dialog = null;

            @Override
            public void onLoadingStarted() {
                // The dialog exists only for non-head-icon uploads, and every callback below
                // checks the same flag because dialog stays null otherwise.
                if(!isHeadIcon){
                    dialog = ProgressDialogUtil.createDialog(context, "文件上传中...");
                    dialog.show();
                }
            }

            @Override
            public void onLoadingFailed(int errorCode, String errMsg) {
                if(!isHeadIcon){
                    dialog.dismiss();
                }
            }

            @Override
            public void onLoadingComplete(Object msg) {
                if(!isHeadIcon){
                    dialog.dismiss();
                }
            }

            @Override
            public void onLoadingCancelled() {
                if(!isHeadIcon){
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * @param imageFilename
     * @throws IOException
     */
    private void upload(String imageFilename) throws IOException {
        int temp = 0;

        Socket socket = new Socket(ip, port);
        InputStream inputStream = socket.getInputStream();
        OutputStream outputStream = socket.getOutputStream();
        BufferedOutputStream bufferOutStream = new BufferedOutputStream(
                outputStream);

        File sendingFile = new File(path);

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);

        // An empty name falls back to the file's own name, so the path /x/a.amr gives a.amr.
        if (Utilities.isEmpty(imageFilename)) {
            imageFilename = sendingFile.getName();
        }

        // Chat uploads are renamed by the file's digest: a name ending in .amr keeps .amr, and
        // anything else, such as photo.png, becomes <digest>.jpg.
        if (!isHeadIcon) {
            if (imageFilename.endsWith(".amr")) {
                sendFileName = MD5FileUtil.getFileMD5String(sendingFile) + ".amr";
            } else {
                sendFileName = MD5FileUtil.getFileMD5String(sendingFile) + ".jpg";
            }
        } else {
            sendFileName = imageFilename;
        }
        String fileXMLString = "< file><callbackurl>回调地址</callbackurl><fileid>"
                + sendFileName
                + "</fileid><id>关联业务ID</id><code>模块</code><tag>扩展</tag>< /file>";

        int imageFileNameLength = sendFileName.length();
        // This drops the 4-character extension, so "<32 hex>.jpg" becomes "<32 hex>.xml". A name
        // shorter than 4 characters makes substring throw.
        String XmlFileName = sendFileName
                .substring(0, imageFileNameLength - 4) + ".xml";

        byte[] metaDataByte = fileXMLString.getBytes("UTF-8");

        // These lengths feed packetLength below. For example, a 36-byte name, 200 bytes of
        // metadata and a 1000-byte file give 36 + 8 + 200 + 4 + 1000 = 1248.
        int metaDataLength = metaDataByte.length;
        // Because of the int cast, files of 2^31 bytes or more do not fit this field.
        int imageFileLength = (int) sendingFile.length();

        FileInputStream fileInputStream = new FileInputStream(path);

        // 4 为写absRequestLength的长度
        int packetLength = XmlFileName.getBytes("UTF-8").length
                + INT_BYTES_LENGTH * 2 + metaDataLength + INT_BYTES_LENGTH + imageFileLength;

        // 备注：写的字节数组必须是utf-8模式
        dos.writeInt(packetLength);
        // After packetLength come the constant 1, the .xml name length and bytes, the metadata
        // length and bytes, and the file length; the file bytes follow with no further framing.
        dos.writeInt(1);
        dos.writeInt(XmlFileName.getBytes("UTF-8").length);
        dos.write(XmlFileName.getBytes("UTF-8"));
        dos.writeInt(metaDataLength);
        dos.write(metaDataByte);
        dos.writeInt(imageFileLength);
        // The header is written to the socket in one piece only after it is complete in bos.
        bufferOutStream.write(bos.toByteArray());
        bos.close();
        dos.close();
        byte[] buffer = new byte[1024];

        // read may return fewer than 1024 bytes, so only temp bytes of each chunk are written.
        while ((temp = fileInputStream.read(buffer)) != -1) {
            bufferOutStream.write(buffer, 0, temp);
        }
        fileInputStream.close();

        // Without this flush the buffered tail could stay unsent while readInt waits for the
        // server's reply.
        bufferOutStream.flush();

        DataInputStream receiveInputStream = new DataInputStream(inputStream);

        Message msg = new Message();
        // Both readInt calls block until the server answers; a closed connection throws
        // EOFException, which becomes UPLOAD_FAIL.
        msg.arg1 = receiveInputStream.readInt();//包长度
        msg.arg2 = receiveInputStream.readInt();//命令字，1表示成功，0表示失败
        // A reply code of 0 also arrives here, but the handler neither logs failure nor sends a
        // message for it.
        handler.sendMessage(msg);
        outputStream.close();
        bufferOutStream.close();
        inputStream.close();
        socket.close();

    }

    private void sendImgMsgToServer() {
        FriendEntity currentClickFE = SmartBabyApplication.getInstance().getCurrentClickFE();
        GroupEntity currentClickGE = SmartBabyApplication.getInstance().getCurrentClickGE();
        String msg = "";
        // The tag follows the extension chosen in upload: .amr gives a voice tag and everything
        // else an img tag.
        if (sendFileName.endsWith(".amr")) {
            msg = "<voice src=" + sendFileName + " />";
        } else {

            msg = "<img src=" + sendFileName + " />";
        }
        String body = "";
        // Group chat targets the current group and otherwise the clicked friend; for example, user
        // 7 in group 3 gives action=sendgroupmsg&userid=7&groupid=3&msg=<img src=NAME.jpg />.
        if (SmartBabyApplication.getInstance().getGroupChating()) {
            body = "action=sendgroupmsg&userid="
                    + SmartBabyApplication.getInstance().getMeFE().getFriendid()
                    + "&groupid=" + currentClickGE.getGroupId() + "&msg=" + msg;
        } else {
            body = "action=p2pmsg&from="
                    + SmartBabyApplication.getInstance().getMeFE()
                    .getFriendid() + "&to=" + currentClickFE.getFriendid()
                    + "&msg=" + msg;
        }
        // The server's response is only logged, so a failed send leaves the uploaded file
        // unreferenced in chat.
        CommandHttpRequest.sendIMPostRequest(body, new OnIMResponseListener() {

            @Override
            public void onSuceess(String response) {
                Log.i("send im", "onSuceess");

            }

            @Override
            public void onError(String err) {
                Log.i("send im", "onError");
            }
        });

    }

}
