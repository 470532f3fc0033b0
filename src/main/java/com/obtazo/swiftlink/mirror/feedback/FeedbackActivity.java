/*
 * Lists the user's support tickets page by page and lets them open one or create a new one. A
 * refresh (first start, swipe, or a successful return from ticket creation) waits a second,
 * cancels running requests, empties the list and calls loadTickets; scrolling to the end adds a
 * loading footer and calls loadTickets again. loadTickets builds its query from the stored
 * next-page link and runs the request off the main thread. Its observer keeps only app-group
 * tickets and stores the response's Link header for the next page. The shared state is
 * mInProgress, which gates further loads, and mNextLinkSource, which decides whether more pages
 * exist.
 */
package com.obtazo.swiftlink.mirror.feedback;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.activity.ToolbarActivity;
import com.obtazo.swiftlink.mirror.feedback.Freshdesk.TicketEntity;
import com.obtazo.swiftlink.mirror.feedback.Freshdesk.TicketMethods;
import com.obtazo.swiftlink.mirror.ui.recyclerview.PaginationScrollListener;
import com.obtazo.swiftlink.mirror.util.ToastUtil;
import com.obtazo.uicommon.feedback.CreateTicketActivity;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import retrofit2.Response;

public class FeedbackActivity extends ToolbarActivity implements SwipeRefreshLayout.OnRefreshListener {
    private static final int REQUEST_CODE_CREATE_TICKET = 1;
    private SwipeRefreshLayout mUIRefresh;
    private LinearLayout mUIHeader;
    private RecyclerView mUITicketListView;
    private TicketsAdapter mTicketAdapter;
    private View mEmptyView;

    /**
     * True from subscription until mOnFinally runs; the scroll listener reads it as loading, so no
     * second page request starts while one is running.
     */
    private AtomicBoolean mInProgress = new AtomicBoolean();
    private CompositeDisposable mCompositeDisposable;
    /**
     * Raw Link header of the last response; it is null before the first page and while a request
     * runs.
     */
    private String mNextLinkSource = null;

    /**
     * Runs when a request is subscribed, after loadTickets has already read mNextLinkSource into
     * its query, so clearing it here does not affect the current request; onNext stores the new
     * value.
     */
    private Consumer<Disposable> mOnSubscribe = new Consumer<Disposable>() {
        @Override
        public void accept(Disposable disposable) throws Exception {
            mInProgress.set(true);
            mNextLinkSource = null;
        }
    };

    /**
     * Runs after the request ends by success, error or disposal, so the footer and spinner are
     * cleared and mInProgress is released in every case. The header row is shown only while at
     * least one real ticket remains.
     */
    private Action mOnFinally = new Action() {
        @Override
        public void run() throws Exception {
            mTicketAdapter.removeLoadingFooter();
            if (mTicketAdapter.getRealTicketsCount() > 0) {
                mUIHeader.setVisibility(View.VISIBLE);
            } else {
                mUIHeader.setVisibility(View.GONE);
            }
            mUIRefresh.setRefreshing(false);
            mInProgress.set(false);
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing cancels any pending request, so no result callback reaches the views after
        // destruction.
        if (mCompositeDisposable != null && !mCompositeDisposable.isDisposed()) {
            mCompositeDisposable.dispose();
        }
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        addContentLayout(R.layout.activity_feedback);
        setTitle(R.string.feedback);

        mUIRefresh = findViewById(R.id.swipeRefresher);
        mUIRefresh.setOnRefreshListener(this);

        mUIHeader = findViewById(R.id.wrapperHeader);
        mEmptyView = findViewById(R.id.empty_view);
        mUITicketListView = findViewById(R.id.lstTicket);
        mTicketAdapter = new TicketsAdapter(this, new ArrayList<TicketEntity>());
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mUITicketListView.setLayoutManager(layoutManager);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mUITicketListView.setAdapter(mTicketAdapter);
        mUITicketListView.setItemAnimator(new DefaultItemAnimator());
        // The listener's loading and last-page answers come from mInProgress and the stored next
        // link.
        mUITicketListView.addOnScrollListener(new PaginationScrollListener(layoutManager) {
            @Override
            protected void loadMoreItems() {
                // The footer goes in first so a spinner row shows while the next page is fetched;
                // mOnFinally removes it.
                mTicketAdapter.addLoadingFooter();
                loadTickets();
            }

            @Override
            public boolean isLastPage() {
                return isPageReachToEnd();
            }

            @Override
            public int getTotalPageCount() {
                return 0;
            }

            @Override
            public boolean isLoading() {
                return mInProgress.get();
            }
        });
        // A successful result from the create screen comes back through onActivityResult and
        // triggers a refresh.
        showTxtRight(R.string.create_new, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FeedbackActivity.this, CreateTicketActivity.class);
                startActivityForResult(intent, REQUEST_CODE_CREATE_TICKET);
            }
        });
    }

    public boolean ValidEmail(String email) {
        String REGEX_EMAIL = "^[a-z0-9A-Z_+]+([-|\\.][a-z0-9A-Z_+]+)*@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
        return Pattern.compile(REGEX_EMAIL).matcher(email).matches();
    }

    @Override
    protected void process() {
        super.process();
        // Created here, so onRefresh and loadTickets rely on process having run before any
        // refresh.
        mCompositeDisposable = new CompositeDisposable();

        // The ticket query is keyed by this email, so without one the user is asked for it first;
        // cancelling, or entering an address ValidEmail rejects, closes the screen.
        String contact = FeedbackManager.getInstance().getContactEmail();
        if (TextUtils.isEmpty(contact)) {
            FrameLayout container = new FrameLayout(this);
            container.setPadding(50, 20, 50, 0);
            final EditText contactKind = new EditText(this);
            container.addView(contactKind);
            contactKind.setHint(R.string.contact_kind);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.input_contact_info);
            builder.setView(container);
            builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String input = contactKind.getText().toString().trim();
                    if (!TextUtils.isEmpty(input) && ValidEmail(input)) {
                        // Saved through FeedbackManager, which also updates the email that
                        // loadTickets reads, before the first refresh starts.
                        FeedbackManager.getInstance().setContact(input);
                        mUIRefresh.setRefreshing(true);
                        onRefresh();
                    } else {
                        ToastUtil.getInstance().showShortResource(R.string.input_email_info);
                        finish();
                    }
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });

            builder.show();
        } else {
            mUIRefresh.setRefreshing(true);
            onRefresh();
        }
    }

    /**
     * Reports the last page when the query map parsed from the stored Link header is empty.
     */
    private boolean isPageReachToEnd() {
        Map<String, ?> map = TicketMethods.getNextLinkQueryMap(mNextLinkSource);
        return map.size() == 0;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (REQUEST_CODE_CREATE_TICKET == requestCode && resultCode == Activity.RESULT_OK) {
            // Skipped while a refresh is already showing, so two refreshes don't overlap.
            if (!mUIRefresh.isRefreshing()) {
                mUIRefresh.setRefreshing(true);
                onRefresh();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Binds the ticket list. A fake ticket serves as the loading footer and is found by indexOf,
     * so it shares the list with real tickets and every count must leave it out. The adapter also
     * toggles mEmptyView: reset shows it and any non-empty add hides it.
     */
    class TicketsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private Context context;
        private List<TicketEntity> tickets;

        private static final String TAG_FAKE_LOADING = "Fake";
        private boolean isLoadingAdded = false;
        private TicketEntity fakeLoadingTicket = TicketEntity.createEmptyTicket(TAG_FAKE_LOADING);

        TicketsAdapter(Context context, List<TicketEntity> tickets) {
            this.context = context;
            this.tickets = tickets;
        }

        void updateDataSource(List<TicketEntity> tickets) {
            this.tickets = tickets;
            this.notifyDataSetChanged();
        }

        /**
         * Clears the list in place; later adds keep using the same list object.
         */
        void reset() {
            mEmptyView.setVisibility(View.VISIBLE);
            tickets.clear();
            this.notifyDataSetChanged();
        }

        /**
         * Add all data in the list to the end of data source.
         */
        void add(List<TicketEntity> ticketList) {
            // An empty or null list is ignored, so the empty view stays visible when a page brings
            // no matching tickets. With 3 rows and 2 added, size becomes 5 and the inserted range
            // starts at 5 - 2 = 3.
            if (null != ticketList && ticketList.size() != 0) {
                mEmptyView.setVisibility(View.INVISIBLE);
                tickets.addAll(ticketList);
                notifyItemRangeInserted(tickets.size() - ticketList.size(), ticketList.size());
            }
        }

        /**
         * Insert one ticket to the end of data source.
         */
        void add(TicketEntity ticket) {
            if (null == ticket) {
                return;
            }

            mEmptyView.setVisibility(View.INVISIBLE);
            tickets.add(ticket);
            notifyItemInserted(tickets.size() - 1);
        }

        /**
         * With four tickets and the footer present, size is 5 and this returns 4.
         */
        public int getRealTicketsCount() {
            int itemCount = tickets.size();
            int index = tickets.indexOf(fakeLoadingTicket);
            if (index >= 0) {
                itemCount -= 1;
            }

            return itemCount;
        }

        public void addLoadingFooter() {
            isLoadingAdded = true;

            int idx = tickets.indexOf(fakeLoadingTicket);
            // Keeps at most one footer in the list.
            if (idx < 0) { // only add when not exist
                add(fakeLoadingTicket);
            }
        }

        /**
         * Because onNext appends new tickets after the footer, the footer can sit mid-list until
         * this removes it, wherever it is.
         */
        public void removeLoadingFooter() {
            isLoadingAdded = false;
            int position = tickets.indexOf(fakeLoadingTicket);
            if (position >= 0) {
                tickets.remove(position);
                notifyItemRemoved(position);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            return new NormalVH(inflater.inflate(R.layout.item_freshdesk_ticket, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final TicketEntity ticketEntity = tickets.get(position);

            final NormalVH viewHolder = (NormalVH) holder;

            String subject = ticketEntity.getSubject();
            // Empty subjects show the localized unknown text instead of a blank row.
            if (subject.length() == 0) {
                subject = getString(R.string.unknown);
            }
            viewHolder.txtSubject.setText(subject);
            viewHolder.txtStatus.setText(ticketEntity.getDisplayedStatus(context));
            viewHolder.imgIcon.setImageResource(ticketEntity.getStatusIconResId());

            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, TicketDetailActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The whole ticket travels as JSON in the "ticket" extra for the detail
                    // screen.
                    intent.putExtra("ticket", new Gson().toJson(ticketEntity));
                    context.startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            return tickets.size();
        }

        class NormalVH extends RecyclerView.ViewHolder {
            TextView txtSubject;
            TextView txtStatus;
            ImageView imgIcon;

            NormalVH(View itemView) {
                super(itemView);
                txtSubject = itemView.findViewById(R.id.txtSubject);
                txtStatus = itemView.findViewById(R.id.txtStatus);
                imgIcon = itemView.findViewById(R.id.imgIcon);
            }
        }
    }

    /**
     * Creates a new observer for each request; its disposable joins mCompositeDisposable so that
     * onRefresh and onDestroy can cancel it.
     */
    private Observer<Response<List<TicketEntity>>> getTicketObserver() {
        return new Observer<Response<List<TicketEntity>>>() {
            private Disposable disposable;

            @Override
            public void onSubscribe(Disposable d) {
                disposable = d;
                mCompositeDisposable.add(disposable);
            }

            @Override
            public void onNext(Response<List<TicketEntity>> response) {
                List<TicketEntity> ticketEntityList = new ArrayList<>();

                if (null != response && null != response.body()) {
                    for (TicketEntity entity : response.body()) {
                        // Only tickets of the app's group are shown; all others in the response
                        // are dropped.
                        if (entity.getGroup_id() != TicketEntity.APP_GROUP_ID) {
                            continue;
                        }
                        ticketEntityList.add(entity);
                    }
                }
                mTicketAdapter.add(ticketEntityList);

                // Stored for the next page: loadTickets builds the next query from it and
                // isPageReachToEnd checks it.
                mNextLinkSource = Objects.requireNonNull(response).headers().get("link");
            }

            @Override
            public void onError(Throwable e) {
                // Only shows a toast here; mOnFinally still clears the footer and spinner.
                Toast.makeText(FeedbackActivity.this, getString(R.string.feedback_fetch_failed), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onComplete() {

            }
        };
    }

    private void loadTickets() {
        // Starts from the query of the stored next-page link (empty on a refresh), then adds the
        // stored contact email and a fixed updated_since value when the link lacks them.
        final Map<String, Object> queryMap = new HashMap<>(TicketMethods.getNextLinkQueryMap(mNextLinkSource));
        // An email or updated_since value already present in the next link's query takes
        // precedence over these defaults.
        if (!queryMap.containsKey("email")) {
            queryMap.put("email", FeedbackManager.getInstance().getContactEmail());
        }

        if (!queryMap.containsKey("updated_since")) {
            queryMap.put("updated_since", "2018-08-17");
        }

        // The request runs on the io scheduler, while results reach the observer on the main
        // thread, after observeOn(mainThread), where the adapter and views may be touched.
        TicketMethods.getInstance().getTicketsObservable(queryMap)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .doOnSubscribe(mOnSubscribe)
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(mOnFinally)
                .subscribe(getTicketObserver());
    }

    @Override
    public void onRefresh() {
        // After a one-second delay, this cancels in-flight requests, whose mOnFinally releases
        // mInProgress. It then forgets the next link so the query starts at the first page,
        // empties the list and loads again.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mCompositeDisposable.clear();
                mUIRefresh.setRefreshing(true);
                mNextLinkSource = null;
                mTicketAdapter.reset();
                loadTickets();
            }
        }, 1000);
    }

    /**
     * Maps the four known statuses to localized text and falls back to the literal "Unknown" for
     * any other value.
     */
    private String getDisplayedStatus(TicketEntity ticketEntity) {
        String statusText = "Unknown";

        switch (ticketEntity.getStatus()) {
            case Open:
                statusText = getString(R.string.status_open);
                break;
            case Closed:
                statusText = getString(R.string.status_closed);
                break;
            case Pending:
                statusText = getString(R.string.status_pending);
                break;
            case Resolved:
                statusText = getString(R.string.status_resolved);
                break;
        }

        return statusText;
    }
}
