/*
 * Downloads one URL into a file under a configurable root, resuming from whatever bytes the file
 * already holds, and reports progress to an optional receiver. doInBackground opens the file and
 * sends a ranged or plain request. It records the expected total size in shared preferences keyed
 * by the file path, then streams the body to disk and maps each failure to a DownloadResult.
 * Status changes travel through notifyStatus into onProgressUpdate, which hands them to the
 * receiver with the task's key. setRootPath has to be called before the task runs or any file
 * check, because makeFilePath rebuilds every path from mRootPath.
 */
package kr.co.sysavan.ssgamelib;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;

import kr.co.sysavan.sspatcher.AsyncTaskHolder;
import kr.co.sysavan.sspatcher.FileUtil;
import kr.co.sysavan.sspatcher.Logger;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class SSDownloadTask extends AsyncTaskHolder<Long, Long, SSDownloadTask.DownloadResult> {
    static final String LOGTAG = "SSDownloadTask";
    static OkHttpClient mHttpClient = new OkHttpClient();

    public static final int ConnectionFailed = 0;  // 연결, 다운로드 실패
    public static final int StorageFailed = 1; // 저장 공간 부족
    static final int BUFFER_SIZE = 8192;

    /**
     * Both counters are volatile because the copy loop writes them while onCancelled reads them to
     * report the last known sizes.
     */
    private volatile long mTotalFileSize = 0, mDownloadedVal = 0;
    private String mUrlPath = "", mLocalFileName = "", mRootPath = "", mChecksum = "";
    private IOnDownloadTaskReceiver mReceiver = null;
    private DownloadStatus mStatus = DownloadStatus.Pending;
    private String mRealFilePath = "";
    /**
     * Sets how fine progress is: a notification fires only when downloaded*mProgressMax/total
     * changes, so 1000 gives at most about one per tenth of a percent.
     */
    private int mProgressMax = 1000;
    private Context mContext = null;
    /**
     * One preferences file is shared by every task, and each entry maps a full file path to the
     * total size expected for it.
     */
    private SharedPreferences mPref = null;
    private final String mKey;
    public interface IOnDownloadTaskReceiver{
        void OnDownloadTaskStatus(final SSDownloadTask task, final String key, DownloadStatus status, final long lDownloadedSize, final long lTotalFileSize);
    }
    public enum DownloadResult{
        NotFinished, // 한번도 실행되지 않음
        ConnectionFailed,
        StorageFailed,
        UnknownFailed,
        Canceled,
        Ok
    };
    public enum DownloadStatus
    {
        None,
        Pending, // Ready 상태(대기)
        Done_GetfileSize, // 파일 정보 받기 완료
        DownloadingNow, // 다운로드 중
        Done, // 최종 완료
        Canceled // 취소 완료
    }
    public SSDownloadTask(Context ctx, final String key, final String urlPath, final String localFileName, final String checksum)
    {
        mContext = ctx;
        mKey = key;
        mUrlPath = urlPath;
        mLocalFileName = localFileName;
        mChecksum = checksum;
        mPref = mContext.getSharedPreferences("SSDownloadTaskFile", Context.MODE_PRIVATE);
    }

    /**
     * Packs the status ordinal and both sizes into one Long array, and onProgressUpdate turns the
     * first value back into a DownloadStatus by index, so the enum order is what both sides rely
     * on.
     */
    private void notifyStatus(DownloadStatus status, final long lDownloadedSize, final long lTotalFileSize)
    {
        publishProgress((long)status.ordinal(), lDownloadedSize, lTotalFileSize);
    }

    /**
     * Returns true only when the file's hash and the expected checksum are both non-empty and
     * match ignoring case, so a missing file or an empty expected checksum always fails.
     */
    public boolean checkValidFile()
    {
        makeFilePath();
        String fileChecksum = getFileChecksum();
        String checkSum = getChecksum();
        if( TextUtils.isEmpty(fileChecksum) == false && TextUtils.isEmpty(checkSum) == false &&
                fileChecksum.equalsIgnoreCase(checkSum))
            return true;
        else
            return false;
    }
    /**
     * Runs in two phases: setup (open file, request, size bookkeeping, space check) and, only if
     * setup left the result Ok, a copy loop. Cleanup and the final size check run after both
     * phases whatever happened.
     */
    @Override
    protected DownloadResult doInBackground(Long... params) {
        DownloadResult result = DownloadResult.Ok;
        RandomAccessFile saveFileStream = null;
        ResponseBody body = null;
        if( isCancelled() ) {
            result = DownloadResult.Canceled;
        }else {
            try {
                makeFilePath();
                saveFileStream = new RandomAccessFile(mRealFilePath, "rw");

                // The existing length is the resume point. For example, 4096 bytes on disk gives a
                // request for "bytes=4096-", and writing continues at offset 4096.
                mDownloadedVal = saveFileStream.length();
                final Request.Builder rangeRequest = new Request.Builder()
                        .url(mUrlPath)
                        .cacheControl(CacheControl.FORCE_NETWORK);
                if (mDownloadedVal > 0) {  // 이어받기
                    saveFileStream.seek(mDownloadedVal);
                    rangeRequest.addHeader("Range", String.format(Locale.US, "bytes=%d-", mDownloadedVal));
                } else { // 이어받기 아님
                    // A fresh download asks for the bytes as they are, not compressed, so what is
                    // saved is the file itself and the length is the file's.
                    rangeRequest.addHeader("Accept-Encoding", "identity");
                }
                Response response = mHttpClient.newCall(rangeRequest.build()).execute();
                if( response != null && response.isSuccessful() ) {
                    // A server that ignores the range sends the whole file, which replaces the
                    // partial one.
                    if (response.code() != HttpURLConnection.HTTP_PARTIAL) {
                        // setLength(0) also moves the file pointer back to 0, undoing the earlier
                        // seek, so the full body is written from the start.
                        saveFileStream.setLength(0);
                        mDownloadedVal = 0;
                    }
                    body = response.body();
                    long receivedFileSize = body.contentLength();
                    // Without a length the total cannot be known, so the task gives up, and the
                    // thrown IOException becomes ConnectionFailed.
                    if( receivedFileSize == -1 ) {
                        throw new IOException("content length is -1 " + response);
                    }
                    // The total is what is already on disk plus what this response will send, e.g.
                    // 4096 + 6000 = 10096. It is stored before copying so isFileDownloadComplete
                    // can later compare the file length with it.
                    mTotalFileSize = mDownloadedVal + receivedFileSize;
                    SharedPreferences.Editor edit = mPref.edit();
                    edit.putLong(mRealFilePath, mTotalFileSize);
                    edit.commit();
                    mStatus = DownloadStatus.Done_GetfileSize;
                    notifyStatus(mStatus, mDownloadedVal, mTotalFileSize);
                    // Only the bytes still to come are checked against free space in the root
                    // directory, and a shortfall skips the copy loop.
                    if (FileUtil.getUsableSpaceBytes(new File(mRootPath)) < receivedFileSize) {
                        result = DownloadResult.StorageFailed;
                    }
                }else{
                    if (response != null)
                        response.close();
                    // A failed response leaves body null, but the exception sets the result, so
                    // the copy block is never reached with it.
                    throw new IOException("Unexpected code "+response);
                }
            } catch (IOException e) {
                result = DownloadResult.ConnectionFailed;
            } catch (Exception e) {
                result = DownloadResult.UnknownFailed;
            }
        }
        // do-while(false) serves as a block that break can leave early without a flag.
        do {
            if (result != DownloadResult.Ok)
                break;
            if( isCancelled() )
                break;
            byte[] responseBuffer = new byte[BUFFER_SIZE];
            InputStream reader = null;
            try {
                reader = body.byteStream();
                int lastProgress = -1;
                // Checking isCancelled on each pass lets a cancel stop the copy within one buffer,
                // and the bytes written so far stay in the file for the next resume.
                while (!isCancelled()) {
                    int bytesRead = reader.read(responseBuffer, 0, BUFFER_SIZE);
                    if( bytesRead == -1)
                        break;
                    saveFileStream.write(responseBuffer, 0, bytesRead);
                    mDownloadedVal += bytesRead;
                    // For example, 250000 of 1000000 bytes with mProgressMax 1000 gives 250. This
                    // value only decides when to notify; the receiver gets raw sizes.
                    int progress = (int) ((mDownloadedVal * mProgressMax) / mTotalFileSize);
                    if (progress != lastProgress) {
                        mStatus = DownloadStatus.DownloadingNow;
                        notifyStatus(mStatus, mDownloadedVal, mTotalFileSize);
                        lastProgress = progress;
                    }
                }
            } catch (IOException e) {
                result = DownloadResult.ConnectionFailed;
            } catch (Exception e) {
                result = DownloadResult.UnknownFailed;
            }finally{
                if (reader != null) {
                    try{ reader.close(); }catch (Exception e){}
                    reader = null;
                }
            }
        } while (false);
        if (body != null) {
            try {
                body.close();
            } catch (Exception err) {
                Logger.errorWithThrowable(LOGTAG, "", err);
            }
            body = null;
        }
        if( saveFileStream != null )
        {
            try{saveFileStream.close();} catch (Exception e){ Logger.errorWithThrowable(LOGTAG, "", e);}
            saveFileStream = null;
        }
        // Cancellation wins over any other result. Otherwise an Ok copy that ended short of the
        // recorded total, such as a stream closing early, is reported as UnknownFailed.
        if( isCancelled() )
            result = DownloadResult.Canceled;
        else
        if( result == DownloadResult.Ok )
        {
            if( mDownloadedVal != mTotalFileSize )
            {
                result = DownloadResult.UnknownFailed;
            }
        }
        // Set on every path, so onPostExecute knows the run reached its end and sends the final
        // Done notification.
        mStatus = DownloadStatus.Done;
        return result;
    }
    public String getChecksum()
    {
        return mChecksum;
    }
    /**
     * Asks for the result with a zero wait. Cancellation maps to Canceled, and any other
     * exception, such as one for a task still running, leaves NotFinished.
     */
    public DownloadResult getDownloadResult()
    {
        DownloadResult ret = DownloadResult.NotFinished;
        try {
            ret = get(0, TimeUnit.MICROSECONDS);
        } catch (CancellationException e) {
            ret = DownloadResult.Canceled;
        } catch (Exception error) {
            ;
        }
        return ret;
    }
    public DownloadStatus getDownloadStatus()
    {
        return mStatus;
    }
    /**
     * Reads the whole file through a DigestInputStream, which hashes each byte as it passes, and
     * returns the MD5 as lowercase hex. An empty string means no path, no file or a read error.
     */
    public String getFileChecksum()
    {
        String ret = "";
        try {
            if( mRealFilePath.length() > 0 && new File(mRealFilePath).exists() ) {
                InputStream is = new FileInputStream(mRealFilePath);
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                DigestInputStream dis = new DigestInputStream(is, md5);
                byte[] buffer = new byte[BUFFER_SIZE];
                while (dis.read(buffer) != -1);
                is.close();
                byte[] hash = md5.digest();
                // BigInteger drops leading zero bytes, so the result is padded back to 32 hex
                // digits.
                ret = String.format("%032x", new BigInteger(1, hash)); // 자리수 맞추기
            }
        } catch (Exception error) {
            Logger.errorWithThrowable(LOGTAG, "", error);
        }
        return ret;
    }
    public String getUrl() {
        return mUrlPath;
    }
    /**
     * True only if the file exists and its length equals the total stored by doInBackground. With
     * no stored entry, the default -1 can never match a real length.
     */
    public boolean isFileDownloadComplete()
    {
        boolean ret = false;
        makeFilePath();
        File file = new File(mRealFilePath);
        do {
            if (file.exists() == false)
                break;
            if (file.length() != mPref.getLong(mRealFilePath, -1) )
                break;
            ret = true;
        } while (false);
        return ret;
    }
    public boolean isFileExist()
    {
        makeFilePath();
        return new File(mRealFilePath).exists();
    }
    public void makeFilePath()
    {
        // Collapses a doubled slash from joining, e.g. root "/data/x/" and name "a.bin" give
        // "/data/x/a.bin". An empty root yields "/a.bin".
        mRealFilePath = (mRootPath+"/"+mLocalFileName).replace("//", "/");
    }
    /**
     * Reports Canceled with the sizes reached when the copy stopped.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
        mStatus = DownloadStatus.Canceled;
        notifyStatus(mStatus, mDownloadedVal, mTotalFileSize);
    }
    @Override
    protected void onPostExecute(DownloadResult downloadResult) {
        super.onPostExecute(downloadResult);
        if( mStatus == DownloadStatus.Done ) {
            notifyStatus(mStatus, mDownloadedVal, mTotalFileSize);
        }
    }
    /**
     * Forwards only when a receiver is set, so progress published before setDownloadTaskReceiver
     * is dropped.
     */
    @Override
    protected void onProgressUpdate(Long... values)
    {
        super.onProgressUpdate(values);
        if(mReceiver != null)
            mReceiver.OnDownloadTaskStatus(this, mKey, DownloadStatus.values()[values[0].intValue()], values[1], values[2]);
    }
    public void setDownloadTaskReceiver(IOnDownloadTaskReceiver val)
    {
        mReceiver = val;
    }

    public void setProgressMax(int progressMax) {
        mProgressMax = progressMax;
    }

    public void setRootPath(String rootPath)
    {
        mRootPath = rootPath;
    }
    /**
     * Returns true only for an uncancelled Ok run whose file matches the checksum. With
     * unmatchDelete set, a mismatched file is deleted, so the next run starts a fresh download
     * instead of resuming from its length.
     */
    public boolean validateCheckSum(boolean unmatchDelete)
    {
        boolean ret = false;
        boolean result = false;
        try {
            if( isCancelled() == false ) {
                if( get() == DownloadResult.Ok )
                    result = true;
            }
        }catch (Exception e) { ; }
        if( result ) {
            if( checkValidFile() ) {
                ret = true;
            }else {
                if( unmatchDelete )
                {
                    File file = new File(mRealFilePath);
                    if (file.exists())
                        file.delete();
                }
            }
        }
        return ret;
    }
}
