/*
 * Shows one support ticket's conversation thread and lets the user post a reply note to it. The
 * ticket arrives as JSON in the launch intent and is parsed before the layout is built. initView
 * sets up the list and starts a refresh, which fetches the ticket and then its conversations and
 * rebuilds the adapter with the ticket's original message first and the non-private replies after
 * it. Sending validates the input, posts a note, appends the returned conversation and clears the
 * input only on success. Both network chains register with one CompositeDisposable that onDestroy
 * disposes.
 */
package com.obtazo.swiftlink.mirror.feedback;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.activity.ToolbarActivity;
import com.obtazo.swiftlink.mirror.feedback.Freshdesk.ConversationEntity;
import com.obtazo.swiftlink.mirror.feedback.Freshdesk.TicketEntity;
import com.obtazo.swiftlink.mirror.feedback.Freshdesk.TicketMethods;
import com.obtazo.swiftlink.mirror.feedback.validation.EditTextValidator;
import com.obtazo.swiftlink.mirror.feedback.validation.NullOrEmptyValidation;

import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import retrofit2.Response;

public class TicketDetailActivity extends ToolbarActivity implements SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener {
    /**
     * Intent extra key whose value is the ticket serialized as JSON; beforeSetContentView reads it
     * with Gson.
     */
    public static final String EXTRA_INITIAL_TICKET = "ticket";
    private static final String TAG = TicketDetailActivity.class.getSimpleName();

    /**
     * Starts as the ticket parsed from the intent and is replaced by the server's copy on each
     * refresh. initView dereferences it with no null check, so the launching intent must put
     * non-empty JSON under EXTRA_INITIAL_TICKET.
     */
    private TicketEntity mTicketEntity;

    private EditTextValidator mFeedbackValidator;
    private EditText mUINoteBodyEdit;

    private ViewGroup mUIWrapperMain;
    private ViewGroup mUIWrapperProgress;

    /**
     * Set true by showProgress and false by hideProgress while a note is being sent.
     */
    private AtomicBoolean mInProgress = new AtomicBoolean();

    private SwipeRefreshLayout mUIRefresh;

    private ConversationsAdapter mConversationAdapter;

    /**
     * Collects the refresh and send subscriptions so onDestroy can cancel every pending request at
     * once.
     */
    private CompositeDisposable mCompositeDisposable;

    /**
     * Result of the last send. It is cleared when a send starts, so doFinally can tell success
     * (non-null) from failure and clear the input only on success.
     */
    private ConversationEntity mReturnedConversation;

    private TextView uiSend;

    @Override
    protected void beforeSetContentView() {
        // Runs before initView, which relies on mTicketEntity. If the extras are missing or the
        // string is empty, mTicketEntity stays null.
        super.beforeSetContentView();

        if (getIntent().getExtras() != null) {
            String ticketDataJson = getIntent().getStringExtra(EXTRA_INITIAL_TICKET);
            if (!TextUtils.isEmpty(ticketDataJson)) {
                mTicketEntity = new Gson().fromJson(ticketDataJson, TicketEntity.class);
            }
        }

        mCompositeDisposable = new CompositeDisposable();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing cancels in-flight requests so their callbacks do not touch the views of a
        // destroyed activity.
        if (mCompositeDisposable != null && !mCompositeDisposable.isDisposed()) {
            mCompositeDisposable.dispose();
        }
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        // Keeps the toolbar's default title when the ticket has no subject.
        if (mTicketEntity.getSubject() != null) {
            setTitle(mTicketEntity.getSubject());
        }
        addContentLayout(R.layout.activity_ticket_detail);

        mUIWrapperMain = (ViewGroup) findViewById(R.id.wrapperMain);
        mUIWrapperProgress = (ViewGroup) findViewById(R.id.wrapperProgress);
        mUIRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeRefresher);
        mUIRefresh.setOnRefreshListener(this);

        uiSend = (TextView) findViewById(R.id.btnSend);
        uiSend.setOnClickListener(this);

        mUINoteBodyEdit = (EditText) findViewById(R.id.edit_content);
        // The validator fails when the input is null or empty and shows the given error string;
        // onClick stops at that point.
        mFeedbackValidator = new EditTextValidator(this, mUINoteBodyEdit).
                addExecutor(new NullOrEmptyValidation(this, getString(R.string.feedback_validate_message_error)));

        RecyclerView conversationList = (RecyclerView) findViewById(R.id.lstConversation);
        // The adapter is given a mutable empty list because reset, add and addSingle all change
        // this same list in place.
        mConversationAdapter = new ConversationsAdapter(this, mTicketEntity, new ArrayList<ConversationEntity>());
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        conversationList.setLayoutManager(layoutManager);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        conversationList.setAdapter(mConversationAdapter);

        conversationList.setItemAnimator(new DefaultItemAnimator());
        initViewListener();
        // Loads the thread right away with the refresh spinner visible.
        refresh();
    }

    @Override
    protected void initViewListener() {
        mUINoteBodyEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only the colour changes (grey when empty, dark blue otherwise); the button stays
                // clickable, and the validator in onClick rejects empty input.
                if (TextUtils.isEmpty(mUINoteBodyEdit.getText().toString())) {
                    uiSend.setTextColor(getResources().getColor(R.color.text_gray));
                } else {
                    uiSend.setTextColor(getResources().getColor(R.color.darkblue));
                }
            }
        });
    }

    private void refresh() {
        // Posting defers the work until the layout has been attached, so setRefreshing(true) shows
        // the spinner on first open. Setting refresh state in code does not fire the listener, so
        // onRefresh is called directly.
        mUIRefresh.post(new Runnable() {
            @Override
            public void run() {
                mUIRefresh.setRefreshing(true);
                onRefresh();
            }
        });
    }

    @Override
    public void onRefresh() {
        // A Handler built with no argument uses the current thread's looper, which is the main
        // thread here. The requests start 1000 ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Passed empty to the conversations query, so no extra query parameters are sent.
                final Map<String, String> queryMap = new HashMap<>();

                // Fetches the ticket on an io thread, then, inside flatMap, fetches that ticket's
                // conversations. Every result is delivered on the main thread because the adapter
                // and views are changed there.
                TicketMethods.getInstance().getViewTicketObservable(String.valueOf(mTicketEntity.getId()))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe(new Consumer<Disposable>() {
                            @Override
                            public void accept(Disposable disposable) throws Exception {
                                // Runs on the main thread when subscribe is called, before any
                                // request, so a refresh replaces the list instead of appending to
                                // it.
                                mConversationAdapter.reset();
                            }
                        })
                        .flatMap(new Function<TicketEntity, ObservableSource<Response<List<ConversationEntity>>>>() {
                            @Override
                            public ObservableSource<Response<List<ConversationEntity>>> apply(TicketEntity ticketEntity) throws Exception {
                                // Keeps the previous ticket unless the server returned one.
                                if (ticketEntity != null) {
                                    mTicketEntity = ticketEntity;
                                }

                                // The ticket's own description becomes the first item, ahead of
                                // the replies added in onNext.
                                mConversationAdapter.addSingle(ConversationEntity.createOriginalConversation(mTicketEntity));
                                return TicketMethods.getInstance().getConversationsByTicketIdObservable(mTicketEntity.getId(), queryMap)
                                        .subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread());
                            }
                        })
                        .observeOn(AndroidSchedulers.mainThread())
                        .doFinally(new Action() {
                            @Override
                            public void run() throws Exception {
                                mUIRefresh.setRefreshing(false);
                            }
                        })
                        .subscribe(new Observer<Response<List<ConversationEntity>>>() {
                            private Disposable disposable;

                            @Override
                            public void onSubscribe(Disposable d) {
                                disposable = d;
                                mCompositeDisposable.add(disposable);
                            }

                            @Override
                            public void onNext(Response<List<ConversationEntity>> response) {
                                // Retrofit returns a null body for unsuccessful HTTP responses.
                                // The count is then 0 and nothing is added beyond the original
                                // conversation.
                                int itemCount = response.body() != null ? response.body().size() : 0;
                                Log.d(TAG, "onNext: ConversationEntity size is:" + itemCount);

                                List<ConversationEntity> result = new ArrayList<>();
                                if (response.body() != null) {
                                    for (ConversationEntity conversationEntity : response.body()) {
                                        // Drops null and private entries. For example, a body of 3
                                        // conversations with 1 private one adds 2 rows after the
                                        // original.
                                        if (conversationEntity != null && !conversationEntity.getIsPrivate()) {
                                            result.add(conversationEntity);
                                        }
                                    }
                                }

                                mConversationAdapter.add(result);
                            }

                            @Override
                            public void onError(Throwable e) {
                                // Either request failing lands here. The list keeps what was
                                // already added, for example only the original conversation if the
                                // second request failed; doFinally still stops the spinner.
                                Toast.makeText(TicketDetailActivity.this,
                                        TicketDetailActivity.this.getString(R.string.feedback_fetch_failed),
                                        Toast.LENGTH_LONG).show();
                            }

                            @Override
                            public void onComplete() {

                            }
                        });

            }
        }, 1000);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnSend) {
            if (!mFeedbackValidator.validate()) {
                return;
            }

            hideKeyboard();
            // The note is authored under the ticket owner's user id and uses the raw text from the
            // input.
            final ConversationEntity newEntity = new ConversationEntity(mTicketEntity.getUserId(),
                    mUINoteBodyEdit.getText().toString());
            TicketMethods.getInstance()
                    .getCreateNoteObservable(mTicketEntity.getId(), newEntity)
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .doOnSubscribe(new Consumer<Disposable>() {
                        @Override
                        public void accept(Disposable disposable) throws Exception {
                            // Runs on the main thread, where subscribe is called from the click,
                            // so the progress views can be touched safely. The previous result is
                            // cleared before the new request.
                            mReturnedConversation = null;
                            showProgress();

                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .doFinally(new Action() {
                        @Override
                        public void run() throws Exception {
                            hideProgress();
                            if (mReturnedConversation != null) {
                                mUINoteBodyEdit.setText("");
                            }
                        }
                    })
                    .subscribe(new Observer<ConversationEntity>() {
                        private Disposable disposable;

                        @Override
                        public void onSubscribe(Disposable d) {
                            disposable = d;
                            mCompositeDisposable.add(disposable);
                        }

                        @Override
                        public void onNext(ConversationEntity returnedConversation) {
                            mReturnedConversation = returnedConversation;
                            // The returned note is appended at the end; the thread is not
                            // re-fetched.
                            mConversationAdapter.addSingle(mReturnedConversation);
                        }

                        @Override
                        public void onError(Throwable e) {
                            Toast.makeText(TicketDetailActivity.this,
                                    TicketDetailActivity.this.getString(R.string.feedback_send_failed),
                                    Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        }
    }

    private void showProgress() {
        mInProgress.set(true);
        // FLAG_NOT_TOUCHABLE makes the window ignore touches, which blocks a second send while one
        // is in flight. hideProgress must clear it, or the screen stays unresponsive.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        mUIWrapperProgress.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        mUIWrapperProgress.setVisibility(View.GONE);
        mInProgress.set(false);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    private void hideKeyboard() {
        if (mUINoteBodyEdit != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mUINoteBodyEdit.getWindowToken(), 0);
        }
    }

    /**
     * Holds the thread rows in display order. With no conversations it reports a single
     * placeholder row, so the list is never blank.
     */
    class ConversationsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * View-type codes returned by getItemViewType and matched in onCreateViewHolder.
         */
        private final int VIEW_AGENT = 100;
        private final int VIEW_CUSTOMER = 101;
        private final int VIEW_EMPTY = 102;

        private Context context;
        private TicketEntity owner;
        private List<ConversationEntity> conversations;

        ConversationsAdapter(Context context, TicketEntity owner, List<ConversationEntity> conversations) {
            this.context = context;
            this.owner = owner;
            this.conversations = conversations;
        }

        /**
         * Swaps in the caller's list, which later reset and add calls then change in place.
         */
        void updateDataSource(List<ConversationEntity> conversations) {
            this.conversations = conversations;
            notifyDataSetChanged();
        }

        void reset(){
            conversations.clear();
            notifyDataSetChanged();
        }

        void add(List<ConversationEntity> batch) {
            if (batch == null || batch.size() == 0) {
                return;
            }

            this.conversations.addAll(batch);
            notifyDataSetChanged();
        }

        void addSingle(ConversationEntity conversation) {
            if (conversation == null) {
                return;
            }
            this.conversations.add(conversation);
            notifyDataSetChanged();
        }

        class NormalViewHolder extends RecyclerView.ViewHolder {
            TextView txtBody;

            NormalViewHolder(View itemView) {
                super(itemView);

                txtBody = (TextView) itemView.findViewById(R.id.txtBody);
            }
        }

        /**
         * Compares against the activity's current ticket, not the owner field, so the layout
         * choice follows whatever ticket the last refresh stored. A row whose user id matches gets
         * the customer layout; any other row gets the agent layout.
         */
        @Override
        public int getItemViewType(int position) {
            if (conversations.size() > 0) {
                ConversationEntity conversation = conversations.get(position);
                if (conversation.getUserId().equals(mTicketEntity.getUserId())) {
                    return VIEW_CUSTOMER;
                }
                return VIEW_AGENT;
            }
            return VIEW_EMPTY;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The empty-row holder is the default; the branches below replace it for customer and
            // agent rows.
            RecyclerView.ViewHolder viewHolder = null;
            View emptyView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_no_content, parent, false);
            viewHolder = new EmptyViewHolder(emptyView);
            if (viewType == VIEW_CUSTOMER) {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_freshdesk_conversation_customer, parent, false);
                viewHolder = new NormalViewHolder(v);
            } else if (viewType == VIEW_AGENT) {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_freshdesk_conversation_agent, parent, false);
                viewHolder = new NormalViewHolder(v);
            } else if (viewType == VIEW_EMPTY) {
                viewHolder = new EmptyViewHolder(emptyView);
            }

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof NormalViewHolder) {
                NormalViewHolder normalHolder = (NormalViewHolder) holder;
                // Html.fromHtml treats raw line breaks as whitespace, so newlines are turned into
                // br tags to keep the author's line breaks visible.
                String htmlBodyText = conversations.get(position).getHTMLBody()
                        .replace("\n", "<br/>")
                        .replace("\r\n", "<br/>");
                normalHolder.txtBody.setText(Html.fromHtml(htmlBodyText));
                // Makes links inside the rendered HTML tappable.
                normalHolder.txtBody.setMovementMethod(LinkMovementMethod.getInstance());
            } else if (holder instanceof EmptyViewHolder) {
                EmptyViewHolder emptyViewHolder = (EmptyViewHolder) holder;
            }
        }

        @Override
        public int getItemCount() {
            // Returns at least 1 so the placeholder row appears. For example, 0 conversations
            // gives 1 VIEW_EMPTY row, and 3 conversations give 3 rows.
            return conversations.size() > 0 ? conversations.size() : 1;
        }

        class EmptyViewHolder extends RecyclerView.ViewHolder {
            EmptyViewHolder(View itemView) {
                super(itemView);
            }
        }
    }
}
