/*
 * Base vertical layout for a pager page built around a list-type view. The constructor inflates
 * the given layout into itself and wires the list, its empty view and an optional text box and
 * clear button. Item clicks and long clicks go to the overridable onItemClick and onItemLongClick
 * hooks. As an Observer, update() queues notifyDataSetChanged on the adapter stored by
 * setListAdapter, so changes to an observed model refresh the list.
 */
package com.solvelio.vk.player.views.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvelio.vk.player.R;

import java.util.Observable;
import java.util.Observer;

public abstract class PagerItemView<T extends AbsListView> extends LinearLayout
implements View.OnClickListener, TextView.OnEditorActionListener, Observer {

    private BaseAdapter mAdapter;
    private EditText mEditText;
    private ImageButton mClearButton;
    /**
     * A Handler created this way is bound to the looper of the thread that builds the view, so
     * update() always runs its work there.
     */
    protected Handler mHandler = new Handler();
    protected T mAbsListView;

    private TextView mEmptyView;

    public PagerItemView(Context context, int pLayout) {
        super(context);
        LayoutInflater.from(context).inflate(pLayout, this, true);
        setOrientation(LinearLayout.VERTICAL);

        // The layout must contain a view with id android.R.id.list; without one, the next line
        // throws NullPointerException.
        mAbsListView = (T)findViewById(android.R.id.list);
        mAbsListView.setOnItemClickListener(mOnItemClickListener);
        mAbsListView.setOnItemLongClickListener(mOnItemLongClickListener);
        // setEmptyText depends on the layout also providing android.R.id.empty.
        mEmptyView = (TextView)findViewById(android.R.id.empty);
        mAbsListView.setEmptyView(mEmptyView);

        // The text box and clear button are optional. The null checks let layouts without them
        // still work.
        mEditText = (EditText)findViewById(R.id.txtMessageText);
        if (mEditText != null) {
            mEditText.setOnEditorActionListener(this);
        }
        mClearButton = (ImageButton)findViewById(R.id.btnClearMessage);
        if (mClearButton != null) {
            mClearButton.setOnClickListener(this);
        }
    }

    public void setEmptyText(int pResource) {
        mEmptyView.setText(pResource);
    }

    @SuppressLint("NewApi")
    public void setListAdapter(BaseAdapter pAdapter) {
        // Stored so that update() has an adapter to notify.
        mAdapter = pAdapter;
        mAbsListView.setAdapter(mAdapter);
    }

    public T getAbsListView() {
        return mAbsListView;
    }

    public void onItemClick(AbsListView pAbsListView, int pPosition, long pId) {
    }

    /**
     * Default hook. The long-click listener below ignores what it returns.
     */
    public boolean onItemLongClick(AbsListView pAbsListView, int pPosition, long pId) {
        return false;
    }

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> pParent, View pV, int pPosition, long pId) {
            PagerItemView.this.onItemClick(mAbsListView, pPosition, pId);
        }
    };

    private AdapterView.OnItemLongClickListener mOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> pParent, View pV, int pPosition, long pId) {
            PagerItemView.this.onItemLongClick(mAbsListView, pPosition, pId);
            // Always reports the long press as consumed, whatever the hook returns, so the list
            // does not also fire an ordinary click.
            return true;
        }
    };

    @Override
    public void onClick(View pV) {
        switch (pV.getId()) {
            case R.id.btnClearMessage:
                if(mEditText != null) {
                    mEditText.setText("");
                }
                break;
        }
    }

    public void hideSoftInputFromWindow(final Context pContext, EditText pTxtStatus) {
        InputMethodManager inputManager = (InputMethodManager)pContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(pTxtStatus.getWindowToken(), 0);
    }

    @Override
    public boolean onEditorAction(TextView pV, int pId, final KeyEvent pEvent) {
        boolean handled = false;
        // Reacts to the keyboard's search action or to a hardware Enter key-down. It only hides
        // the keyboard and leaves the text unchanged.
        if (pId == EditorInfo.IME_ACTION_SEARCH ||
                (pEvent != null && pEvent.getAction() == KeyEvent.ACTION_DOWN && pEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            hideSoftInputFromWindow(getContext(), mEditText);
            handled = true;
        }
        return handled;
    }

    @Override
    public void update(Observable pObservable, Object pData) {
        // Posted so that notifyDataSetChanged runs on the handler's thread even when the
        // Observable notifies from another thread. Nothing happens until an adapter has been set.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
    }

}
