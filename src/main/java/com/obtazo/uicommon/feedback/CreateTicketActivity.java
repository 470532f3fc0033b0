/*
 * Runs a feedback form that collects email, name, subject, message and at most one picked
 * screenshot, then files a support ticket. sendFeedback checks every field validator and saves the
 * user info. It then chains these steps on I/O threads: build the message with an English
 * translation appended, create the ticket with the picked and preset attachments, and update the
 * created ticket. The result is handed back on the main thread. isSending blocks a second send and
 * the back key while the chain runs. createdTicket decides whether showResult shows the success
 * screen and closes the activity, or restores the form with an error toast. The name, email,
 * attachment and tag values read from the extras in onCreate prefill the form and go into the
 * ticket and the error report.
 */
package com.obtazo.uicommon.feedback;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.gson.Gson;
import com.obtazo.swiftlink.mirror.feedback.Freshdesk.ErrorDetails;
import com.obtazo.swiftlink.mirror.feedback.Freshdesk.TicketMethods;
import com.obtazo.swiftlink.mirror.feedback.Freshdesk.InvalidParamsReport;
import com.obtazo.swiftlink.mirror.feedback.Freshdesk.LinkQueryParser;
import com.obtazo.swiftlink.mirror.feedback.Freshdesk.TicketEntity;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.uicommon.activity.BaseActivity;
import com.obtazo.uicommon.view.AttachmentListView;

import attachment.AttachmentItemView;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import com.obtazo.swiftlink.mirror.feedback.validation.EmailFieldValidator;
import com.obtazo.swiftlink.mirror.feedback.validation.EditTextValidator;
import com.obtazo.swiftlink.mirror.feedback.validation.CharacterLengthValidation;
import com.obtazo.swiftlink.mirror.feedback.validation.NullOrEmptyValidation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import app.support.ErrorReportConfig;
import app.support.PrefsStore;
import app.support.ReportClient;
import support.Translator;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;

import retrofit2.HttpException;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

public class CreateTicketActivity extends BaseActivity {

    private static final String TAG = "CreateTicketActivity";

    private View wrapperMain;
    private View wrapperResult;
    private View wrapperProgress;

    private EditText editEmailAddress;
    private EditText editUsername;
    private EditText editSubject;
    private EditText editContent;

    private AttachmentListView attachmentListView;

    /**
     * Holds one validator per form field, added in initToolbar; sendFeedback only proceeds when
     * every one of them passes.
     */
    private List<EditTextValidator> validators = new ArrayList<>();
    /**
     * Set true by showProgress and false by hideProgress; both sendFeedback and onBackPressed
     * check it so that a send in progress can't be repeated or left.
     */
    private AtomicBoolean isSending = new AtomicBoolean();
    /**
     * Holds the send subscription so that onDestroy can dispose it and cancel a chain still
     * running.
     */
    private CompositeDisposable compositeDisposable;

    /**
     * Captured by initData from the prefilled email before the user edits it; the
     * invalid-parameter report sends this value, not the edited email.
     */
    private String originalEmail;
    private String initialUserName;
    private String initialUserEmail;
    /**
     * Built from the "initialAttachments" extra; these are sent after the picked attachments and
     * never appear in the attachment list view.
     */
    private List<Uri> initialAttachments;
    private List<String> initialTags;
    /**
     * Set only by the observer's onNext; a non-null value after the chain ends means success for
     * showResult and onCreateOptionsMenu.
     */
    private TicketEntity createdTicket = null;

    /**
     * requestCode 1 picks an image and 2 picks any file; other values do nothing.
     */
    private void selectAttachment(int requestCode) {
        if (requestCode == 2) {
            Intent intent = new Intent();
            intent.setType("*/*");
            intent.setAction("android.intent.action.GET_CONTENT");
            startActivityForResult(Intent.createChooser(intent, "Select File"), 2);
        } else if (requestCode == 1) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction("android.intent.action.GET_CONTENT");
            startActivityForResult(Intent.createChooser(intent, getString(R.string.common_select_screenshot)), 1);
        }
    }

    /**
     * Uses the current subject and message fields as the original text and joins the parts with
     * HTML line breaks. A translation that is missing arrives here as "" and leaves its line as a
     * bare "Title: " or "Message: ".
     */
    private String buildTranslatedContent(String title, String message) {

        return "----------------------------------------------------------------------------------------------"
                + "<br />"
                + "Original:"
                + "<br />"
                + "Title: "
                + editSubject.getText().toString()
                + "<br />"
                + "Message: "
                + editContent.getText().toString()
                + "<br />"
                + "----------------------------------------------------------------------------------------------"
                + "<br />"
                + "Translated:"
                + "<br />"
                + "Title: "
                + title
                + "<br />"
                + "Message: "
                + message;
    }

    /**
     * On success it calls invalidateOptionsMenu so the send action is dropped, swaps the form for
     * the result view and waits 3000 ms. It then returns RESULT_OK with
     * "result_key_ticket_created" and finishes. On failure the form is shown again with a toast,
     * and the user can retry.
     */
    private void showResult() {

        if (createdTicket != null) {

            invalidateOptionsMenu();
            wrapperMain.setVisibility(View.GONE);
            wrapperResult.setVisibility(View.VISIBLE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("result_key_ticket_created", true);
                    setResult(RESULT_OK, resultIntent);

                    finish();
                }
            }, 3000);

        } else {
            wrapperMain.setVisibility(View.VISIBLE);
            wrapperResult.setVisibility(View.GONE);
            Toast.makeText(this, getString(R.string.common_feedback_send_failed), Toast.LENGTH_LONG).show();
        }
    }

    // Returns the message with an English translation of subject and message appended, or the plain message on failure.
    private String getTranslateFeedback() {

        // Falls back to the untranslated message if translation fails or returns an unexpected
        // shape.
        String result = editContent.getText().toString();
        try {
            // Subject and message are translated in one request; the loop below treats result 0 as
            // the subject and result 1 as the message.
            List<Translator.TranslationResult> results = Translator.extractResults(Translator.translate(Arrays.asList(editSubject.getText().toString(), editContent.getText().toString())));
            // Any count other than exactly two keeps the plain message.
            if (results != null && 2 == results.size()) {
                String titleText = "";
                String messageText = "";
                for (int i = 0; i < results.size(); i++) {
                    Translator.TranslationResult transResult = results.get(i);

                    if (transResult != null && transResult.getTranslations() != null) {

                        String translateText = "";
                        for (Translator.TranslationItem translatedItem : transResult.getTranslations()) {
                            // Takes the first translation whose language equals "en", ignoring
                            // case.
                            if (translatedItem.getLanguage().compareToIgnoreCase("en") == 0) {
                                translateText = translatedItem.getText();
                                break;
                            }
                        }

                        if (!translateText.isEmpty()) {
                            switch (i) {
                                case 0:
                                    titleText = translateText;
                                    break;
                                case 1:
                                    messageText = translateText;
                                default:
                                    break;
                            }
                        }
                    }
                }
                // The block is built even when both translations are empty, so the message then
                // carries the original text with blank translated lines.
                result = buildTranslatedContent(titleText, messageText);
            }
        } catch (Exception e) {
            Log.e("getTranslateFeedback: ", e.toString());
        }

        return result;
    }

    private void hideSoftKeyboard() {
        if (null != editContent) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editContent.getWindowToken(), 0);
        }
    }

    /**
     * Clears isSending so that a later tap can start a new send.
     */
    private void hideProgress() {
        wrapperMain.setVisibility(View.VISIBLE);
        wrapperProgress.setVisibility(View.GONE);
        isSending.set(false);
    }

    private void sendFeedback() {
        if (isSending.get()) {
            return;
        }

        // Every validator runs, even after one fails, and the send is aborted unless all pass. For
        // example, with 4 validators and 3 passing, 3 != 4 and it returns.
        int validCount = 0;
        for (EditTextValidator validator : validators) {
            if (validator.validate()) validCount++;
        }
        if (validCount != validators.size())
            return;

        hideSoftKeyboard();

        // Stored before the network work starts, so the name, email and subject come back in
        // initData next time even if sending fails.
        LinkQueryParser.getInstance().saveUserInfo(context, editUsername.getText().toString(), editEmailAddress.getText().toString(), editSubject.getText().toString());

        // Only records the ticket. onError and onComplete do nothing because doFinally decides the
        // outcome from createdTicket, which stays null on any error.
        Observer<TicketEntity> observer = new Observer<TicketEntity>() {

            private Disposable disposable;

            @Override
            public void onSubscribe(Disposable d) {
                disposable = d;
                // Adding the disposable lets onDestroy cancel this chain.
                compositeDisposable.add(disposable);
            }

            @Override
            public void onNext(TicketEntity value) {
                createdTicket = value;
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        };

        // Emits the final message text on an I/O thread. An empty result becomes an
        // IllegalArgumentException, which ends the chain with createdTicket still null.
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                String result = getTranslateFeedback();
                if (result != null && !TextUtils.isEmpty(result)) {
                    emitter.onNext(result);
                    emitter.onComplete();
                } else {
                    emitter.onError(new IllegalArgumentException());
                }
            }
        })
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .doOnSubscribe(new Consumer<Disposable>() {
                    @Override
                    public void accept(Disposable disposable) throws Exception {
                        // Runs when the chain is subscribed, before the translation starts, so
                        // isSending is already true and the progress view is shown during the
                        // work.
                        showProgress();
                    }
                })
                .flatMap(new Function<String, ObservableSource<TicketEntity>>() {
                    @Override
                    public ObservableSource<TicketEntity> apply(String s) throws Exception {
                        // Built from the current fields, with the translated text as the body and
                        // the preset tags.
                        TicketEntity ticket = new TicketEntity(
                                editEmailAddress.getText().toString(),
                                editUsername.getText().toString(),
                                editSubject.getText().toString(),
                                s,
                                initialTags,
                                null);

                        // Copies the picked attachments first and then appends the preset ones, so
                        // the view's list is not modified.
                        List<Uri> attachments = new ArrayList<>(attachmentListView.getAttachments());
                        if (initialAttachments != null) {
                            attachments.addAll(initialAttachments);
                        }
                        return TicketMethods.getInstance()
                                .createTicket(context, ticket, attachments)
                                .onErrorResumeNext(new Function<Throwable, ObservableSource<? extends TicketEntity>>() {
                                    @Override
                                    public ObservableSource<? extends TicketEntity> apply(Throwable throwable) throws Exception {
                                        // Only an HTTP 400 leads to a report, and the original
                                        // error is returned in every case, so ticket creation
                                        // still fails.
                                        if (throwable instanceof HttpException) {
                                            HttpException httpException = (HttpException) throwable;
                                            if (httpException.code() == 400) {
                                                // Report invalid parameters at most once per configured interval.
                                                try {
                                                    long storedTimeMillis = PrefsStore.getLong(
                                                            "COMMON_PREFERENCE_KEY_FRESHDESK_MILLSTIME_TO_SEND_ERRORREPORT_INVALID_PARAMS", 0L);

                                                    // Throttles reports to one per configured interval.
                                                    // With no stored time the default 0 makes the check
                                                    // pass the first time. The time is saved only when
                                                    // the report succeeds, so a failed report lets the
                                                    // next 400 try again. The && stops the report from
                                                    // being sent at all inside the interval.
                                                    if (System.currentTimeMillis() - storedTimeMillis > ErrorReportConfig.dayDurationMs &&
                                                            sendInvalidParamsReport(httpException)) {
                                                        PrefsStore.saveLong("COMMON_PREFERENCE_KEY_FRESHDESK_MILLSTIME_TO_SEND_ERRORREPORT_INVALID_PARAMS", System.currentTimeMillis());
                                                    }
                                                } catch (Exception e) {
                                                    Log.d(TAG, e.getMessage());
                                                }
                                            }
                                        }
                                        return Observable.error(throwable);
                                    }
                                });
                    }
                })
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .flatMap(new Function<TicketEntity, ObservableSource<TicketEntity>>() {
                    @Override
                    public ObservableSource<TicketEntity> apply(TicketEntity t) throws Exception {
                        // Updates the ticket that was just created; the ticket returned by this
                        // call is what onNext stores. If the call fails, the chain ends in onError
                        // and createdTicket stays null.
                        return TicketMethods.getInstance().updateTicket(t.toUpdatePayload());
                    }
                })
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doFinally(new io.reactivex.functions.Action() {
                    @Override
                    public void run() throws Exception {
                        hideProgress();
                        showResult();
                    }
                })
                .subscribe(observer);
    }

    /**
     * Makes a blocking network call, so it must stay off the main thread; here it runs inside the
     * I/O chain. It parses the error body as JSON into ErrorDetails, and uses an empty
     * ErrorDetails when the body is missing or unparsable. The finally block always sets the code
     * string, for example 400 gives "400". It returns whether the report request got a successful
     * response. An IOException from sending goes to the caller.
     */
    private boolean sendInvalidParamsReport(HttpException exception) throws IOException {

        ErrorDetails errorDetails = null;
        Gson gson = new Gson();
        try {
            errorDetails = gson.fromJson(Objects.requireNonNull(Objects.requireNonNull(exception.response()).errorBody()).string(), ErrorDetails.class);
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
            errorDetails = new ErrorDetails();
        } finally {
            if (errorDetails == null) {
                errorDetails = new ErrorDetails();
            }
            errorDetails.code = String.valueOf(exception.code());
        }

        InvalidParamsReport report = new InvalidParamsReport(originalEmail, exception.code(), errorDetails, initialTags);
        String reportJson = gson.toJson(report);

        return ReportClient.sendReport(ErrorReportConfig.errorReportUrl, null, reportJson).isSuccessful();
    }

    private void showProgress() {
        isSending.set(true);
        wrapperMain.setVisibility(View.GONE);
        wrapperProgress.setVisibility(View.VISIBLE);
    }

    /**
     * Stored user info takes priority over the extras. "A|B" fills name and email and focuses the
     * subject. "A|B|C" also fills the subject and focuses the message. A stored value with fewer
     * than two parts leaves the fields unchanged. Without stored info, the extras are used and
     * focus goes to the first empty field among name and email, otherwise to the subject.
     */
    private void initData() {

        // Stored user info has the form "name|email[|subject]".
        String query = LinkQueryParser.getInstance().getUserInfo(context);
        if (query != null) {
            String[] splits = query.split("\\|");
            if (splits.length >= 2) {
                editUsername.setText(splits[0]);
                editEmailAddress.setText(splits[1]);
                if (splits.length >= 3) {
                    editSubject.setText(splits[2]);
                    editContent.requestFocus();
                } else {
                    editSubject.requestFocus();
                }
            }
        } else {
            editUsername.setText(initialUserName);
            editEmailAddress.setText(initialUserEmail);
            editSubject.setText("");
            if (TextUtils.isEmpty(initialUserName)) {
                editUsername.requestFocus();
            } else if (TextUtils.isEmpty(initialUserEmail)) {
                editEmailAddress.requestFocus();
            } else {
                editSubject.requestFocus();
            }
        }

        // Read after prefilling, so it holds whichever email the form started with.
        originalEmail = editEmailAddress.getText().toString();
    }

    @Override
    protected void initToolbar() {
        setTitleText(getString(R.string.common_feedback_send_feedback));
        super.initToolbar();

        wrapperMain = findViewById(R.id.wrapperMain);
        wrapperResult = findViewById(R.id.wrapperResult);
        wrapperProgress = findViewById(R.id.wrapperProgress);

        attachmentListView = (AttachmentListView) findViewById(R.id.wrapper_attachments);
        editEmailAddress = (EditText) findViewById(R.id.edit_email_address);
        editUsername = (EditText) findViewById(R.id.edit_username);
        editSubject = (EditText) findViewById(R.id.edit_subject);
        editContent = (EditText) findViewById(R.id.edit_content);

        // The two hint strings are shown on separate lines, joined with the platform line
        // separator.
        String firstHint = getString(R.string.common_feedback_message_hint_1);
        String newLine = System.getProperty("line.separator");
        String secondHint = getString(R.string.common_feedback_message_hint_2);
        editContent.setHint(firstHint + newLine + secondHint);

        // The email must be non-empty and also pass the email format check; both checks show the
        // same error text.
        validators.add(
                new EditTextValidator(this, editEmailAddress)
                        .addExecutor(
                                new NullOrEmptyValidation(this,
                                        getString(R.string.common_feedback_validate_email_error)))
                        .addExecutor(
                                new EmailFieldValidator(this,
                                        getString(R.string.common_feedback_validate_email_error)))
        );
        validators.add(
                new EditTextValidator(this, editUsername)
                        .addExecutor(
                                new NullOrEmptyValidation(this,
                                        getString(R.string.common_feedback_validate_name_error)))
        );
        validators.add(
                new EditTextValidator(this, editSubject)
                        .addExecutor(
                                new NullOrEmptyValidation(this,
                                        getString(R.string.common_feedback_validate_subject_error)))
        );
        validators.add(
                new EditTextValidator(this, editContent)
                        .addExecutor(
                                new NullOrEmptyValidation(this,
                                        getString(R.string.common_feedback_validate_message_error)))
                        .addExecutor(
                                new CharacterLengthValidation(this,
                                        getString(R.string.common_feedback_validate_message_incorrect_characters_count),
                                        Integer.MAX_VALUE,
                                        20))
        );

        final ImageButton attachButton = (ImageButton) findViewById(R.id.btnAttach);

        attachButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the image picker (request 1) only while no attachment view is present.
                int num = attachmentListView.getChildCount();
                if (num < 1) {
                    // We only allow attaching one image.
                    selectAttachment(1);
                }
            }
        });

        attachmentListView.setChildViewChangedListener(new AttachmentListView.ChildViewChangedListener() {

            @Override
            public void onChildViewChanged(boolean hasChild) {
                // Uses the view's actual child count rather than the hasChild argument to show or
                // hide the button.
                int num = attachmentListView.getChildCount();
                if (num >= 1) {
                    // We only allow attaching one image.
                    attachButton.setVisibility(View.GONE);
                } else {
                    attachButton.setVisibility(View.VISIBLE);
                }
            }
        });

    }

    @Override
    protected void onActivityResult(int req_code, int result_code, Intent data) {

        // Cancelled or failed picks are ignored.
        if (result_code != RESULT_OK)
            return;

        switch (req_code) {
            // Only request code 1 results become attachment views; other codes fall through
            // unchanged.
            case 1:
                Uri uri = data.getData();
                if (uri != null) {
                    AttachmentItemView view =
                            new AttachmentItemView(this, attachmentListView, uri, true);
                    attachmentListView.addView(view);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Ignores back while a send is running, so the activity is not closed during the chain.
        if (isSending.get())
            return;

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The extras are read before super.onCreate, so initialUserName and initialUserEmail are
        // set when initData runs afterwards.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Initial values.
            initialUserName = bundle.getString("initialUserName");
            initialUserEmail = bundle.getString("initialUserEmail");
            Parcelable[] attachments = bundle.getParcelableArray("initialAttachments");
            if (attachments != null) {
                initialAttachments = new ArrayList<>();
                for (Parcelable uri : attachments) {
                    initialAttachments.add((Uri) uri);
                }
            }

            initialTags = bundle.getStringArrayList("initialTags");
        }

        super.onCreate(savedInstanceState);

        // Created before any send can subscribe, because the observer's onSubscribe adds to it.
        compositeDisposable = new CompositeDisposable();

        initData();

        createdTicket = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result;
        // The send menu is inflated only while no ticket exists; after success, showResult
        // invalidates the menu and the base class's menu is used instead.
        if (createdTicket == null) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_feedback_creation, menu);
            result = true;
        } else {
            result = super.onCreateOptionsMenu(menu);
        }

        return result;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Disposing here cancels a send that is still running when the activity is destroyed.
        if (null != compositeDisposable && !compositeDisposable.isDisposed()) {
            compositeDisposable.dispose();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_send_feedback) {
            sendFeedback();
        }

        // The base handler is always called, including after a send.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Re-creates an attachment view for each saved URI, the same way a picked image is added
        // in onActivityResult.
        if (savedInstanceState != null && attachmentListView != null) {
            // Restore attachments.
            ArrayList<Uri> uris = savedInstanceState.getParcelableArrayList("attachments");
            if (uris != null) {
                for (Uri uri : uris) {
                    attachmentListView.addView(new AttachmentItemView(this, attachmentListView, uri, true));
                }
            }
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        if (attachmentListView != null) {
            // Saves only the attachments in the view; the preset attachments are read from the
            // extras again in onCreate.
            outState.putParcelableArrayList("attachments", attachmentListView.getAttachments());
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void initView() {
        // The view lookups in initToolbar depend on this layout having been set.
        setContentView(R.layout.activity_create_ticket);
    }
}
