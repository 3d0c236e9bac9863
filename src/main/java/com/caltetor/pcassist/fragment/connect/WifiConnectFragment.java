/*
 * Shows a PC's Wi-Fi pairing request and sends the user's answer through
 * WiFiConnectManager.sendAuthResult, with 1 to accept and 0 to refuse. onCreateView inflates the
 * layout, wires both buttons and calls updateUI. updateUI picks the state from whether
 * PcPersistentConnect is closed, and setUiWithConnectState sets the images, enabled flags and
 * status text. Each time the state is set, the requester's name, address and key are reread from
 * the fragment arguments into static fields, which the button handlers then read. One static
 * instance is shared, and onCreate replaces it with each fragment Android creates.
 */
package com.caltetor.pcassist.fragment.connect;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caltetor.pcassist.R;
import com.caltetor.pcassist.activity.MainActivity;
import com.caltetor.pcassist.fragment.BaseFragment;
import com.caltetor.pcassist.networkUtil.PcPersistentConnect;
import com.caltetor.pcassist.networkUtil.WiFiConnectManager;

public class WifiConnectFragment extends BaseFragment
{

    private static WifiConnectFragment fragment = null;
    private final String TAG = WifiConnectFragment.class.getName();

    /**
     * These are static, so with no arguments bundle they keep the values of an earlier fragment,
     * or stay null if none was read.
     */
    private static String _requester;
    private static String _address;
    private static String _key;

    /**
     * Stays null until onCreateView, and both UI methods return at once while it is null, so calls
     * made before the view exists draw nothing.
     */
    private View _view;

    /**
     * Returns the instance created last, by this call or by Android (as after a turn). There is no
     * synchronization, so call this from a single thread.
     */
    public static WifiConnectFragment instance()
    {
        if (fragment == null)
            fragment = new WifiConnectFragment();
        return fragment;
    }

    /**
     * A closed persistent connection shows the request prompt and an open one shows connected;
     * ST_CONNECTING is never chosen here, only by the OK button.
     */
    public void updateUI()
    {
        if(_view == null)
            return;
        if (PcPersistentConnect.getInstance().isClosed())
        {
            setUiWithConnectState(ST_REQUEST);
        } else
        {
            setUiWithConnectState(ST_CONNECTED);
        }
    }

    /**
     * The three screen states passed to setUiWithConnectState; a value outside them changes no
     * view.
     */
    public static final int ST_REQUEST = 0;
    public static final int ST_CONNECTING = 1;
    public static final int ST_CONNECTED = 2;
    private void setUiWithConnectState(int state)
    {
        if(_view == null)
            return;
        // Arguments are read again on every call, so any state change reloads the requester,
        // address and key.
        Bundle arguments = getArguments();
        if (arguments != null)
        {
            _requester = arguments.getString("name");
            _address = arguments.getString("address");
            boolean isPass = arguments.getBoolean("isPass");
            _key = arguments.getString("partnerKey");
            // a PC paired before is accepted once without asking, as OK does
            if (isPass && state == ST_REQUEST)
            {
                // Removing the flag keeps later ST_REQUEST calls, such as another updateUI while
                // still closed, from sending a second accept.
                arguments.remove("isPass");
                state = ST_CONNECTING;
                WiFiConnectManager.getInstance().sendAuthResult(_requester, _address, _key, 1);
            }
        }

        ImageView wifiImageView = (ImageView) _view.findViewById(R.id.wifi_image);
        ImageButton cancelButton = (ImageButton) _view.findViewById(R.id.btn_cancel);
        ImageButton okButton = (ImageButton) _view.findViewById(R.id.btn_ok);
        TextView txtview = (TextView) _view.findViewById(R.id.conn_status);

        // Connected disables OK and leaves Cancel enabled, while request and connecting enable
        // both buttons and differ only in their text.
        if (state == ST_CONNECTED)
        {
            wifiImageView.setImageResource(R.drawable.wifi);
            cancelButton.setImageResource(R.drawable.btn_cancel_enable);
            cancelButton.setEnabled(true);
            okButton.setImageResource(R.drawable.btn_ok_enable);
            okButton.setEnabled(false);
            txtview.setText(getResources().getString(R.string.connect));
        } else if (state == ST_REQUEST)
        {

            wifiImageView.setImageResource(R.drawable.wifi_noenable);
            cancelButton.setImageResource(R.drawable.btn_cancel_noenable);
            cancelButton.setEnabled(true);
            okButton.setImageResource(R.drawable.btn_ok_noenable);
            okButton.setEnabled(true);

            // The name is put in front of the request string; if _requester is null, Java
            // concatenation prints "null" there.
            txtview.setText(_requester + getResources().getString(R.string.request_conn));
        } else if (state == ST_CONNECTING)
        {

            wifiImageView.setImageResource(R.drawable.wifi_noenable);
            cancelButton.setImageResource(R.drawable.btn_cancel_noenable);
            cancelButton.setEnabled(true);
            okButton.setImageResource(R.drawable.btn_ok_noenable);
            okButton.setEnabled(true);
            txtview.setText(getResources().getString(R.string.connecting));

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Keeps instance() pointing at the fragment Android is actually showing after it is
        // recreated.
        fragment = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.wifi_connect_step3, container, false);
        // _view must be set before updateUI, otherwise updateUI returns without drawing the first
        // state.
        _view = layout;

        createButtonEvent(layout);
        updateUI();
        return layout;


    }

    /**
     * Cancel tells MainActivity's handler, if one exists, to switch selection and then refuses
     * with 0, in every state including connected; OK shows connecting and then accepts with 1.
     */
    public void createButtonEvent(LinearLayout layout)
    {
        ImageButton btn_cancel = (ImageButton) layout.findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Log.v(TAG, "Click CancelButton");
                if (MainActivity.handler != null)
                {
                    Message message = MainActivity.handler.obtainMessage(MainActivity.HDL_USB_WIFI_SELECTED);
                    MainActivity.handler.sendMessage(message);
                }

                WiFiConnectManager.getInstance().sendAuthResult(_requester, _address, _key, 0);
            }
        });


        ImageButton btn_ok = (ImageButton) layout.findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setUiWithConnectState(ST_CONNECTING);
                WiFiConnectManager.getInstance().sendAuthResult(_requester, _address, _key, 1);
            }
        });

    }

    /**
     * Gives the same class name that TAG holds.
     */
    @Override
    public String getFragmentName()
    {
        return WifiConnectFragment.class.getName();
    }
}
