/*
 * Shows native dialogs for the game and passes the user's choice back to native code. A show
 * request snapshots the current button captions into a Bundle and posts it to mHandler, which
 * builds an AlertDialog on the handler's thread. Button clicks and cancellation post a second
 * message. That message is handed to the shared queue, which calls the native callback with the
 * button index and the caller's seqid. setActivity and setQueueMessage must be called first. The
 * callers add captions with addBtn and clear them with reset. mPrevData drops a request identical
 * to the box still waiting for an answer.
 */
package kr.co.sysavan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Locale;

import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;
import kr.co.sysavan.ssgamelib.R;

public class SSGameMsgBox 
{
	/**
	 * Declares no methods of its own; it only gives the common queue type a name under this class.
	 */
	public interface SSGameMsgBoxQueueMessage extends CommonGLQueueMessage{
    }
	
	/**
	 * Builds every dialog and inflates the input layout, so it must be set before the first box is
	 * shown.
	 */
	static private Activity mAct = null;
	/**
	 * Runs the native result callbacks, so it must be set before the user can answer any box.
	 */
	static private CommonGLQueueMessage mQueueMessage = null;
	/**
	 * The button captions are copied when the dialog is requested. Only 1, 2 or 3 captions produce
	 * buttons. With any other count the dialog has no buttons and can only be cancelled.
	 */
	static private ArrayList<String> mArrBtns = new ArrayList<String>();
	/**
	 * Key of the last box requested, as title_message_count; it is emptied again once that box's
	 * result has been delivered.
	 */
	static private String mPrevData = "";

	/**
	 * Receives the pressed button's index (0 to 2, or 99 on cancel) together with the seqid the
	 * box was shown with.
	 */
	public native static void onSSGameMsgBoxResult(int idx, int seqid);
	/**
	 * Same as the box result, plus the typed text; the text is empty when the box was cancelled.
	 */
	public native static void onSSGameMsgInputBoxResult(int idx, int seqid, String input);
	
	public static void setActivity( Activity act )
	{
		mAct = act;
	}
	
	public static void setQueueMessage( CommonGLQueueMessage queueMessage )
	{
		mQueueMessage = queueMessage;
	}
	
	/**
	 * Captions accumulate across calls until reset, so a caller must reset before adding the
	 * buttons of a new box.
	 */
	public static void addBtn(final String caption)
    {
        mArrBtns.add(caption);
    }
	/**
	 * Swapping in a new list leaves the copies already placed in posted requests untouched.
	 */
	public static void reset()
    {
        mArrBtns = new ArrayList<String>();
    }
	
    /**
     * Called from mHandler after a click or cancel; the native call is deferred to the queue
     * rather than made on the handler's thread.
     */
    public static void msgBoxMessageInternal(final Bundle bundle)
    {
        mQueueMessage.run(new Runnable() {
            public void run() {
                // The type stored at request time picks the callback, so input boxes always report
                // their text and message boxes never do.
                String type = bundle.getString("type");
                if( type.equals("inputbox") ) {
                    onSSGameMsgInputBoxResult(bundle.getInt("idx"), bundle.getInt("seqid"), bundle.getString("input"));
                }
                else {
                    onSSGameMsgBoxResult(bundle.getInt("idx"), bundle.getInt("seqid"));
                }

                // Clearing the key lets the same title, message and count be shown again after it
                // has been answered.
                mPrevData = "";
            }
        });
    }
	
	/**
	 * Same flow as showMsgBox, but the dialog gets a text field and its result carries the typed
	 * text.
	 */
	public static void showMsgInputBox(final String title, final String msg, final int seqid, int count) {
        String prevData = mPrevData;
        // Example: title "Hi", msg "Quit?", count 2 give "Hi_Quit?_2". seqid is not part of the
        // key, so a second call that differs only in seqid is ignored. The key is shared with
        // showMsgBox, so a box of either kind blocks an identical request of the other.
        mPrevData = String.format(Locale.US, "%s_%s_%d", title, msg, count);

        if (mPrevData.equalsIgnoreCase(prevData)) { // ignore a repeated request for the same box
            return;
        }

        Message m = new Message();
        m.what =  MsgBoxCommand.ShowMsgBox.ordinal();
        Bundle bundle = new Bundle();
        bundle.putString( "title", title );
        bundle.putString( "msg", msg );
        bundle.putString( "type", "inputbox" );
        bundle.putInt( "seqid", seqid );
        // Copies the captions, so later addBtn or reset calls cannot change a box that is already
        // requested.
        bundle.putStringArrayList( "btns", new ArrayList<String>(mArrBtns) );
        m.setData(bundle);

        // The dialog is built later, in handleMessage, not inside this call.
        mHandler.sendMessage(m);
    }
	
	/**
	 * Posts a request for a plain message box; the caller gets the button index through
	 * onSSGameMsgBoxResult.
	 */
	public static void showMsgBox( final String title, final String msg, final int seqid, int count ) {
        String prevData = mPrevData;
        mPrevData = String.format(Locale.US, "%s_%s_%d", title, msg, count);

        if( mPrevData.equalsIgnoreCase(prevData) ) { // ignore a repeated request for the same box
            return;
        }

        Message m = new Message();
        m.what =  MsgBoxCommand.ShowMsgBox.ordinal();
        Bundle bundle = new Bundle();
        bundle.putString( "title", title );
        bundle.putString( "msg", msg );
        bundle.putString( "type", "msgbox" );
        bundle.putInt( "seqid", seqid );
        bundle.putStringArrayList( "btns", new ArrayList<String>(mArrBtns) );
        m.setData(bundle);

        mHandler.sendMessage(m);
    }
	
	/**
	 * Runs on mHandler's thread. It turns a request Bundle into an AlertDialog whose listeners
	 * each post a MsgBoxMessage carrying type, idx, seqid and, for input boxes, the text.
	 */
	public static void showInternal( Bundle bundle )
    {
		String title = bundle.getString("title");
		String msg = bundle.getString("msg");
		final String type = bundle.getString("type");
        final int seqid = bundle.getInt("seqid");
        // The captions as they were when the box was requested.
        ArrayList<String> captions = bundle.getStringArrayList("btns");
        AlertDialog.Builder builder = new AlertDialog.Builder(mAct).
                setTitle(title).
                setMessage(msg);

        // Final so the listeners below can capture it; it is non-null only for input boxes, which
        // is what decides whether an "input" entry is sent.
        final EditText input;
        if( type.equals("inputbox") ) {
             LayoutInflater inflater = (LayoutInflater) mAct.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
             View rootView = inflater.inflate(R.layout.msginputbox, null);
             builder.setView( rootView );

             input = rootView.findViewById(R.id.editTextDialogUserInput);

        }
        else {
            input = null;
        }

        // Back key or touch outside still produces a result, so native code is never left waiting
        // on a box that is closed.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Message m = new Message();
                m.what =  MsgBoxCommand.MsgBoxMessage.ordinal();
                Bundle bund = new Bundle();
                // Cancellation reports 99 instead of a button index.
                bund.putInt( "idx", 99 );
                bund.putString( "type", type );
                bund.putInt( "seqid", seqid );
                if( input != null ) {
                    // An input box cancelled reports empty text, whatever was typed.
                    bund.putString( "input", "" );
                }
                m.setData(bund);

                mHandler.sendMessage(m);
            }
        });

        // With a single caption there is only the positive button, so idx is always 0.
        if(captions.size() == 1) {
            builder.setPositiveButton(captions.get(0), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    Message m = new Message();
                    m.what =  MsgBoxCommand.MsgBoxMessage.ordinal();
                    Bundle bund = new Bundle();
                    bund.putString( "type", type );
                    bund.putInt( "idx", 0 );
                    bund.putInt( "seqid", seqid );
                    if( input != null ) {
                        bund.putString( "input", input.getText().toString() );
                    }
                    m.setData(bund);

                    mHandler.sendMessage(m);
                }
            });
        }
        else if(captions.size() == 2) {
            // With two captions the first becomes the positive button and the second the negative
            // one.
            builder.setPositiveButton(captions.get(0), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    Message m = new Message();
                    m.what =  MsgBoxCommand.MsgBoxMessage.ordinal();
                    Bundle bund = new Bundle();
                    bund.putString( "type", type );
                    // Each listener maps whichButton to an index, so positive gives 0 and negative
                    // gives 1 whichever listener runs.
                    if( whichButton == DialogInterface.BUTTON_POSITIVE ) {
                        bund.putInt( "idx", 0 );
                    }
                    else if( whichButton == DialogInterface.BUTTON_NEGATIVE ) {
                        bund.putInt( "idx", 1 );
                    }
                    if( input != null ) {
                        bund.putString( "input", input.getText().toString() );
                    }
                    bund.putInt( "seqid", seqid );
                    m.setData(bund);

                    mHandler.sendMessage(m);
                }
            });

            builder.setNegativeButton(captions.get(1), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    Message m = new Message();
                    m.what =  MsgBoxCommand.MsgBoxMessage.ordinal();
                    Bundle bund = new Bundle();
                    bund.putString( "type", type );
                    if( whichButton == DialogInterface.BUTTON_POSITIVE ) {
                        bund.putInt( "idx", 0 );
                    }
                    else if( whichButton == DialogInterface.BUTTON_NEGATIVE ) {
                        bund.putInt( "idx", 1 );
                    }
                    if( input != null ) {
                        bund.putString( "input", input.getText().toString() );
                    }
                    bund.putInt( "seqid", seqid );
                    m.setData(bund);

                    mHandler.sendMessage(m);
                }
            });
        }
        else if(captions.size() == 3) {
            // With three captions they go to positive, neutral and negative in that order, giving
            // indexes 0, 1 and 2.
            builder.setPositiveButton(captions.get(0), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    Message m = new Message();
                    m.what =  MsgBoxCommand.MsgBoxMessage.ordinal();
                    Bundle bund = new Bundle();
                    bund.putString( "type", type );
                    if( whichButton == DialogInterface.BUTTON_POSITIVE ) {
                        bund.putInt( "idx", 0 );
                    }
                    else if( whichButton == DialogInterface.BUTTON_NEUTRAL ) {
                        bund.putInt( "idx", 1 );
                    }
                    else if( whichButton == DialogInterface.BUTTON_NEGATIVE ) {
                        bund.putInt( "idx", 2 );
                    }
                    bund.putInt( "seqid", seqid );
                    if( input != null ) {
                        bund.putString( "input", input.getText().toString() );
                    }
                    m.setData(bund);

                    mHandler.sendMessage(m);
                }
            });

            // The middle caption is the neutral button, reported as idx 1.
            builder.setNeutralButton(captions.get(1), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    Message m = new Message();
                    m.what =  MsgBoxCommand.MsgBoxMessage.ordinal();
                    Bundle bund = new Bundle();
                    bund.putString( "type", type );
                    if( whichButton == DialogInterface.BUTTON_POSITIVE ) {
                        bund.putInt( "idx", 0 );
                    }
                    else if( whichButton == DialogInterface.BUTTON_NEUTRAL ) {
                        bund.putInt( "idx", 1 );
                    }
                    else if( whichButton == DialogInterface.BUTTON_NEGATIVE ) {
                        bund.putInt( "idx", 2 );
                    }
                    bund.putInt( "seqid", seqid );
                    if( input != null ) {
                        bund.putString( "input", input.getText().toString() );
                    }
                    m.setData(bund);

                    mHandler.sendMessage(m);
                }
            });

            builder.setNegativeButton(captions.get(2), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    Message m = new Message();
                    m.what =  MsgBoxCommand.MsgBoxMessage.ordinal();
                    Bundle bund = new Bundle();
                    bund.putString( "type", type );
                    if( whichButton == DialogInterface.BUTTON_POSITIVE ) {
                        bund.putInt( "idx", 0 );
                    }
                    else if( whichButton == DialogInterface.BUTTON_NEUTRAL ) {
                        bund.putInt( "idx", 1 );
                    }
                    else if( whichButton == DialogInterface.BUTTON_NEGATIVE ) {
                        bund.putInt( "idx", 2 );
                    }
                    bund.putInt( "seqid", seqid );
                    if( input != null ) {
                        bund.putString( "input", input.getText().toString() );
                    }
                    m.setData(bund);

                    mHandler.sendMessage(m);
                }
            });
        }
        // When the caption count is not 1, 2 or 3, the dialog is shown with no buttons, and only
        // the cancel path can report back.
        builder.show();
    }

	/**
	 * Handler for both message kinds. It is created when the class loads, and on Android this uses
	 * the loading thread's Looper.
	 */
	static Handler mHandler = new Handler()
	{
	    public void handleMessage( android.os.Message msg )
		{
	    	super.handleMessage(msg);
	    	// msg.what is always an ordinal set by this class, so values()[what] maps it back to
	    	// the command.
	    	MsgBoxCommand command = MsgBoxCommand.values()[msg.what];
	    	switch( command )
	    	{
	    	case ShowMsgBox:
                SSGameMsgBox.showInternal( msg.getData() );
	    		break;
	    	case MsgBoxMessage:
                SSGameMsgBox.msgBoxMessageInternal(msg.getData());
	    	
	    	}
	    }
	};
	
	/**
	 * Posting and decoding both rely on the constants' ordinal values.
	 */
	enum MsgBoxCommand
	{
		ShowMsgBox,
		MsgBoxMessage,
	}

}
