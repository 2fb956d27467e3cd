/*
 * Lets a user turn account points into a payout by PayPal, GCash, Maya or prepaid mobile load, and
 * shows a paged list of the payout requests already made. onCreate binds the views and hands over
 * to initialize, which reads the launch extras, sets which panels show, starts a live read of the
 * user's isGCashAvailable flag, loads the history and gives every amount button a RedeemDialog. A
 * confirmed dialog leads to redeemPayment, which reads the balance once, asks for a second
 * confirmation and then calls one of four callable Cloud Functions through the matching
 * sendPaymentRequest method. History comes from the chain getTotalItems, getStartDate,
 * getPaymentHistory, and onLoadMoreClick fetches later pages from nextStartDate. The shared field
 * pointsEquivalent carries the chosen amount through the asynchronous steps, and onDestroy
 * detaches the database listeners.
 */
package com.teltezo.lovelyplants;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.teltezo.lovelyplants.adapters.PaymentHistoryAdapter;
import com.teltezo.lovelyplants.dialogs.ConfirmationDialog;
import com.teltezo.lovelyplants.dialogs.InfoDialog;
import com.teltezo.lovelyplants.dialogs.PleaseWaitDialog;
import com.teltezo.lovelyplants.dialogs.RedeemDialog;
import com.teltezo.lovelyplants.listeners.DialogDismissListener;
import com.teltezo.lovelyplants.listeners.LoadMoreClickListener;
import com.teltezo.lovelyplants.listeners.RedeemDialogListener;
import com.teltezo.lovelyplants.models.PaymentHistory;
import com.teltezo.lovelyplants.utilities.DialogUtils;
import com.teltezo.lovelyplants.utilities.GlobalVariables;
import com.teltezo.lovelyplants.utilities.StringUtils;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Silences the IDE inspection that would suggest making the view and state fields final; most of
 * them are assigned in onCreate or in callbacks rather than at declaration.
 */
@SuppressWarnings ("CanBeFinal")
public class PaymentActivity extends AppCompatActivity implements LoadMoreClickListener {

    // Points per US dollar: a $5 button stores 5 * 10000 = 50,000 points, and 50,000 / 10000 gives
    // back the 5 shown in the dialog and the confirmation text.
    private static final int USD_CONVERSION = 10000;
    // Points per Philippine peso, used by GCash, Maya and load: a Php100 button stores 100 * 250 =
    // 25,000 points, and 25,000 / 250 gives back 100.
    private static final int PHP_CONVERSION = 250;

    // Page size of the history list; getPaymentHistory asks for one row more than this so that the
    // extra row can mark where the next page begins.
    private static final int LIMIT = 20;
    private LinearLayout linearLayoutGCash;
    private LinearLayout linearLayoutMaya;
    private LinearLayout linearLayoutLoad;
    private TextView textViewStep1Message;
    private TextView textViewPaymentMessage;
    private LinearLayout buttonPaypal2Usd;
    private LinearLayout buttonPaypal5Usd;
    private LinearLayout buttonPaypal10Usd;
    private LinearLayout buttonPaypal20Usd;
    private LinearLayout buttonPaypal25Usd;
    private LinearLayout buttonGCash100Php;
    private LinearLayout buttonGCash250Php;
    private LinearLayout buttonGCash500Php;
    private LinearLayout buttonMaya50Php;
    private LinearLayout buttonMaya100Php;
    private LinearLayout buttonMaya250Php;
    private LinearLayout buttonMaya500Php;
    private LinearLayout buttonLoad20Php;
    private LinearLayout buttonLoad50Php;
    private LinearLayout buttonLoad100Php;
    private LinearLayout buttonLoad250Php;
    private LinearLayout buttonLoad500Php;
    private String userId;
    // Set to 1 by the launching screen to hide the $2 PayPal option; any other value leaves it
    // visible.
    private int disablePaypal2;
    // Set to 1 by the launching screen to hide the Php20 load option; any other value leaves it
    // visible.
    private int disableLoad20;
    // Number of business days, shown in the step 1 text and in every success message.
    private int paymentProcess;
    // Per-launch switch for the GCash panel, read from the extra named isGCashAvailable2; the
    // panel shows only when both this and GlobalVariables.isGCashAvailable are 1.
    private int isGCashAvailable;
    // Per-launch switch for the Maya panel; it is combined with the same
    // GlobalVariables.isGCashAvailable gate as GCash.
    private int isMayaAvailable;
    // Per-launch switch for the load panel; it is also combined with
    // GlobalVariables.isGCashAvailable.
    private int isLoadAvailable;
    // Optional notice from the launching screen; a blank value hides its text view.
    private String paymentMessage;
    // Points of the amount button tapped last. It is read, not captured, by the balance check, the
    // confirmation text and the send call, so those steps use whatever value is stored when their
    // callbacks run.
    private int pointsEquivalent;
    private ProgressBar progressBar;
    private List<PaymentHistory> paymentHistoryList;
    private PaymentHistoryAdapter paymentAdapter;
    private RecyclerView recyclerView;
    // reversedCreateDate of the first row of the next history page; getPaymentHistory leaves it at
    // 0 when a page came back without an extra row.
    private long nextStartDate;
    // App-private preferences file named after the app name, where each send method stores the
    // account details the user just entered.
    private SharedPreferences prefs;
    // Created once in initialize and replaced by a new instance in each send method, so every
    // dismiss call acts on the instance stored at that moment.
    private PleaseWaitDialog pleaseWaitDialog;
    private DatabaseReference mFirebaseDatabase;
    private FirebaseDatabase mFirebaseInstance;
    // Each listener is kept together with its query below so that onDestroy can detach it; a new
    // call overwrites the pair, so only the latest registration of each kind is held.
    private ValueEventListener checkBalanceListener, totalItemsListener, startDateListener, paymentHistoryListener,
            userMembershipListener;
    // Queries paired one to one with the listeners above, in the same order.
    private Query checkBalanceQuery, totalItemsQuery, startDateQuery, paymentHistoryQuery, userMembershipQuery;

    // Lifecycle entry point: sets up a full-screen window without a title, binds every view, then
    // starts the data work.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The superclass call has to come first, because AppCompatActivity sets up its delegate
        // there.
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView, otherwise the framework
        // throws; this removes the title bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The layout has to be inflated before the findViewById calls below, which would otherwise
        // return null.
        setContentView(R.layout.activity_payment);

        // The three panels group the GCash, Maya and load amount buttons, so their visibility
        // decides which payout methods can be used at all.
        linearLayoutGCash = findViewById(R.id.activity_payment_linearlayout_gcash);
        linearLayoutMaya = findViewById(R.id.activity_payment_linearlayout_maya);
        linearLayoutLoad = findViewById(R.id.activity_payment_linearlayout_load);
        textViewStep1Message = findViewById(R.id.activity_payment_step_1_message);
        textViewPaymentMessage = findViewById(R.id.activity_payment_special_message);
        // Each amount button is a LinearLayout used as a clickable row; its click handler is
        // attached in initialize.
        buttonPaypal2Usd = findViewById(R.id.activity_payment_linearlayout_paypal_2usd);
        buttonPaypal5Usd = findViewById(R.id.activity_payment_linearlayout_paypal_5usd);
        buttonPaypal10Usd = findViewById(R.id.activity_payment_linearlayout_paypal_10usd);
        buttonPaypal20Usd = findViewById(R.id.activity_payment_linearlayout_paypal_20usd);
        buttonPaypal25Usd = findViewById(R.id.activity_payment_linearlayout_paypal_25usd);
        buttonGCash100Php = findViewById(R.id.activity_payment_linearlayout_gcash_100php);
        buttonGCash250Php = findViewById(R.id.activity_payment_linearlayout_gcash_250php);
        buttonGCash500Php = findViewById(R.id.activity_payment_linearlayout_gcash_500php);
        buttonMaya50Php = findViewById(R.id.activity_payment_linearlayout_maya_50php);
        buttonMaya100Php = findViewById(R.id.activity_payment_linearlayout_maya_100php);
        buttonMaya250Php = findViewById(R.id.activity_payment_linearlayout_maya_250php);
        buttonMaya500Php = findViewById(R.id.activity_payment_linearlayout_maya_500php);
        buttonLoad20Php = findViewById(R.id.activity_payment_linearlayout_load_20php);
        buttonLoad50Php = findViewById(R.id.activity_payment_linearlayout_load_50php);
        buttonLoad100Php = findViewById(R.id.activity_payment_linearlayout_load_100php);
        buttonLoad250Php = findViewById(R.id.activity_payment_linearlayout_load_250php);
        buttonLoad500Php = findViewById(R.id.activity_payment_linearlayout_load_500php);
        // The history list stays hidden until getTotalItems has attached an adapter.
        recyclerView = findViewById(R.id.activity_payment_recyclerview);
        // The progress bar covers the time between the history queries and the first page
        // arriving.
        progressBar = findViewById(R.id.activity_payment_progressbar);

        // Called last because it reads and changes nearly every view bound above.
        initialize();
    }

    // ===================================
    // Initialize
    // ===================================

    private void initialize() {
        // The same preferences file is used for the account details saved by the send methods.
        prefs = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);

        //Initialize firebase database
        mFirebaseInstance = FirebaseDatabase.getInstance();
        // Root reference of the database; every query in this class is built from it with child
        // paths.
        mFirebaseDatabase = mFirebaseInstance.getReference();

        //Initialize list
        paymentHistoryList = new ArrayList<>();

        //Hide initially
        recyclerView.setVisibility(View.GONE);

        //Get intent after declaring objects
        Bundle bundle = getIntent().getExtras();
        // Without extras every field below keeps its Java default (null for the strings, 0 for the
        // ints); when extras exist, each missing key falls back to "" or 0.
        if (bundle != null) {
            // userId becomes the child key for the userMembership and userPayments reads, so all
            // balance and history data is looked up under it.
            userId = bundle.getString("userId", "");
            disableLoad20 = bundle.getInt("disableLoad20", 0);
            disablePaypal2 = bundle.getInt("disablePaypal2", 0);
            paymentProcess = bundle.getInt("paymentProcess", 0);
            isGCashAvailable = bundle.getInt("isGCashAvailable2", 0);
            isMayaAvailable = bundle.getInt("isMayaAvailable", 0);
            isLoadAvailable = bundle.getInt("isLoadAvailable", 0);
            paymentMessage = bundle.getString("paymentMessage", "");
        }

        // With paymentProcess 3 this reads "1. Please wait up to 3 business days to process your
        // request. ..." followed by the weekend and holiday note.
        textViewStep1Message.setText("1. Please wait up to " + paymentProcess + " business days to process your request. " +
                "Saturdays, Sundays, and holidays are not included.");

        //Check if message is empty
        if (!paymentMessage.trim().isEmpty()) {
            // A message that is only whitespace counts as empty because of the trim check, so the
            // view is hidden instead of showing blank space.
            textViewPaymentMessage.setText(paymentMessage);
        } else {
            textViewPaymentMessage.setVisibility(View.GONE);
        }

        // redeemPayment shows this instance during the balance read; the send methods later
        // replace it.
        pleaseWaitDialog = new PleaseWaitDialog(this);

        // Uses whatever GlobalVariables.isGCashAvailable already holds so the panels start in a
        // sensible state; the listener started at checkGCashAvailability re-applies the same rule
        // once the server value arrives.
        linearLayoutGCash.setVisibility(GlobalVariables.isGCashAvailable == 1 && isGCashAvailable == 1 ?
                View.VISIBLE : View.GONE);
        // The Maya panel depends on the same global GCash flag plus its own launch flag, so a
        // global value of 0 hides all three panels together.
        linearLayoutMaya.setVisibility(GlobalVariables.isGCashAvailable == 1 && isMayaAvailable == 1 ?
                View.VISIBLE : View.GONE);
        linearLayoutLoad.setVisibility(GlobalVariables.isGCashAvailable == 1 && isLoadAvailable == 1 ?
                View.VISIBLE : View.GONE);

        // Starts at 0 so nothing is redeemed before an amount button sets a value.
        pointsEquivalent = 0;

        // When the flag is 1 the Php20 load button is removed from the layout with GONE, not
        // merely made invisible.
        buttonLoad20Php.setVisibility(disableLoad20 == 1 ? View.GONE : View.VISIBLE);
        // Same rule for the $2 PayPal button.
        buttonPaypal2Usd.setVisibility(disablePaypal2 == 1 ? View.GONE : View.VISIBLE);

        // Starts the live read that keeps the panel visibility in step with the server flag while
        // this screen is open.
        checkGCashAvailability(userId);

        // Loads the first page of payout history as soon as the screen opens.
        getTotalItems(userId);

        // Every amount button below follows the same pattern: store the points in
        // pointsEquivalent, open a RedeemDialog with the payout mode, the points and the amount in
        // currency, and call redeemPayment only when the user confirms.
        buttonPaypal2Usd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // $2 becomes 2 * 10000 = 20,000 points.
                pointsEquivalent = 2 * USD_CONVERSION;
                // The fourth argument turns points back into the currency amount, here 20,000 /
                // 10000 = 2.
                final RedeemDialog redeemDialog = new RedeemDialog(PaymentActivity.this, "paypal", pointsEquivalent,
                        pointsEquivalent / USD_CONVERSION, new RedeemDialogListener() {
                    @Override
                    public void onDismiss(boolean isConfirmed, String gCashAccountName, String gCashAccountNumber,
                                          String mobileNumber, String payPalEmailAddress) {
                        // A cancelled dialog ends the flow here; no balance read or payment call
                        // is made.
                        if (isConfirmed) {
                            // The mode string "paypal" has to match the string tests in
                            // redeemPayment, which pick the confirmation text and the send method.
                            redeemPayment("paypal", gCashAccountName, gCashAccountNumber, mobileNumber,
                                    payPalEmailAddress);
                        }
                    }
                });

                // The dialog is resized before show so that it opens at its final width.
                new DialogUtils().resizeDialog(PaymentActivity.this, redeemDialog);
                redeemDialog.show();
            }
        });

        buttonPaypal5Usd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // $5 becomes 50,000 points.
                pointsEquivalent = 5 * USD_CONVERSION;
                final RedeemDialog redeemDialog = new RedeemDialog(PaymentActivity.this, "paypal", pointsEquivalent,
                        pointsEquivalent / USD_CONVERSION, new RedeemDialogListener() {
                    @Override
                    public void onDismiss(boolean isConfirmed, String gCashAccountName, String gCashAccountNumber,
                                          String mobileNumber, String payPalEmailAddress) {
                        // Only a confirmed dialog continues to the balance check.
                        if (isConfirmed) {
                            // Sends the PayPal email together with the unused GCash and mobile
                            // fields; redeemPayment reads only the ones its mode needs.
                            redeemPayment("paypal", gCashAccountName, gCashAccountNumber, mobileNumber,
                                    payPalEmailAddress);
                        }
                    }
                });

                new DialogUtils().resizeDialog(PaymentActivity.this, redeemDialog);
                redeemDialog.show();
            }
        });

        buttonPaypal10Usd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // $10 becomes 100,000 points.
                pointsEquivalent = 10 * USD_CONVERSION;
                final RedeemDialog redeemDialog = new RedeemDialog(PaymentActivity.this, "paypal", pointsEquivalent,
                        pointsEquivalent / USD_CONVERSION, new RedeemDialogListener() {
                    @Override
                    public void onDismiss(boolean isConfirmed, String gCashAccountName, String gCashAccountNumber,
                                          String mobileNumber, String payPalEmailAddress) {
                        // Cancelling leaves pointsEquivalent set but starts nothing.
                        if (isConfirmed) {
                            redeemPayment("paypal", gCashAccountName, gCashAccountNumber, mobileNumber,
                                    payPalEmailAddress);
                        }
                    }
                });

                new DialogUtils().resizeDialog(PaymentActivity.this, redeemDialog);
                redeemDialog.show();
            }
        });

        buttonPaypal20Usd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // $20 becomes 200,000 points.
                pointsEquivalent = 20 * USD_CONVERSION;
                final RedeemDialog redeemDialog = new RedeemDialog(PaymentActivity.this, "paypal", pointsEquivalent,
                        pointsEquivalent / USD_CONVERSION, new RedeemDialogListener() {
                    @Override
                    public void onDismiss(boolean isConfirmed, String gCashAccountName, String gCashAccountNumber,
                                          String mobileNumber, String payPalEmailAddress) {
                        // Only a confirmed dialog continues to the balance check.
                        if (isConfirmed) {
                            redeemPayment("paypal", gCashAccountName, gCashAccountNumber, mobileNumber,
                                    payPalEmailAddress);
                        }
                    }
                });

                new DialogUtils().resizeDialog(PaymentActivity.this, redeemDialog);
                redeemDialog.show();
            }
        });

        buttonPaypal25Usd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // $25 becomes 250,000 points, the largest PayPal option.
                pointsEquivalent = 25 * USD_CONVERSION;
                final RedeemDialog redeemDialog = new RedeemDialog(PaymentActivity.this, "paypal", pointsEquivalent,
                        pointsEquivalent / USD_CONVERSION, new RedeemDialogListener() {
                    @Override
                    public void onDismiss(boolean isConfirmed, String gCashAccountName, String gCashAccountNumber,
                                          String mobileNumber, String payPalEmailAddress) {
                        // Only a confirmed dialog continues to the balance check.
                        if (isConfirmed) {
                            redeemPayment("paypal", gCashAccountName, gCashAccountNumber, mobileNumber,
                                    payPalEmailAddress);
                        }
                    }
                });

                new DialogUtils().resizeDialog(PaymentActivity.this, redeemDialog);
                redeemDialog.show();
            }
        });

        buttonGCash100Php.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Php100 becomes 100 * 250 = 25,000 points, and the dialog shows 25,000 / 250 =
                // 100.
                pointsEquivalent = 100 * PHP_CONVERSION;
                // Mode "gcash" makes redeemPayment build the GCash text and call
                // sendPaymentRequestGCash with the account name and number.
                final RedeemDialog redeemDialog = new RedeemDialog(PaymentActivity.this, "gcash", pointsEquivalent,
                        pointsEquivalent / PHP_CONVERSION, new RedeemDialogListener() {
                    @Override
                    public void onDismiss(boolean isConfirmed, String gCashAccountName, String gCashAccountNumber,
                                          String mobileNumber, String payPalEmailAddress) {
                        // Only a confirmed dialog continues to the balance check.
                        if (isConfirmed) {
                            redeemPayment("gcash", gCashAccountName, gCashAccountNumber, mobileNumber,
                                    payPalEmailAddress);
                        }
                    }
                });

                new DialogUtils().resizeDialog(PaymentActivity.this, redeemDialog);
                redeemDialog.show();
            }
        });

        buttonGCash250Php.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Php250 becomes 62,500 points.
                pointsEquivalent = 250 * PHP_CONVERSION;
                final RedeemDialog redeemDialog = new RedeemDialog(PaymentActivity.this, "gcash", pointsEquivalent,
                        pointsEquivalent / PHP_CONVERSION, new RedeemDialogListener() {
                    @Override
                    public void onDismiss(boolean isConfirmed, String gCashAccountName, String gCashAccountNumber,
                                          String mobileNumber, String payPalEmailAddress) {
                        // Only a confirmed dialog continues to the balance check.
                        if (isConfirmed) {
                            redeemPayment("gcash", gCashAccountName, gCashAccountNumber, mobileNumber,
                                    payPalEmailAddress);
                        }
                    }
                });

                new DialogUtils().resizeDialog(PaymentActivity.this, redeemDialog);
                redeemDialog.show();
            }
        });

        buttonGCash500Php.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Php500 becomes 125,000 points.
                pointsEquivalent = 500 * PHP_CONVERSION;
                final RedeemDialog redeemDialog = new RedeemDialog(PaymentActivity.this, "gcash", pointsEquivalent,
                        pointsEquivalent / PHP_CONVERSION, new RedeemDialogListener() {
                    @Override
                    public void onDismiss(boolean isConfirmed, String gCashAccountName, String gCashAccountNumber,
                                          String mobileNumber, String payPalEmailAddress) {
                        // Only a confirmed dialog continues to the balance check.
                        if (isConfirmed) {
                            redeemPayment("gcash", gCashAccountName, gCashAccountNumber, mobileNumber,
                                    payPalEmailAddress);
                        }
                    }
                });

                new DialogUtils().resizeDialog(PaymentActivity.this, redeemDialog);
                redeemDialog.show();
            }
        });

        buttonMaya50Php.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Php50 becomes 12,500 points, the smallest Maya option.
                pointsEquivalent = 50 * PHP_CONVERSION;
                // Mode "maya" also reuses the GCash name and number parameters, which
                // redeemPayment passes on as the Maya account.
                final RedeemDialog redeemDialog = new RedeemDialog(PaymentActivity.this, "maya", pointsEquivalent,
                        pointsEquivalent / PHP_CONVERSION, new RedeemDialogListener() {
                    @Override
                    public void onDismiss(boolean isConfirmed, String gCashAccountName, String gCashAccountNumber,
                                          String mobileNumber, String payPalEmailAddress) {
                        // Only a confirmed dialog continues to the balance check.
                        if (isConfirmed) {
                            redeemPayment("maya", gCashAccountName, gCashAccountNumber, mobileNumber,
                                    payPalEmailAddress);
                        }
                    }
                });

                new DialogUtils().resizeDialog(PaymentActivity.this, redeemDialog);
                redeemDialog.show();
            }
        });

        buttonMaya100Php.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Php100 becomes 25,000 points.
                pointsEquivalent = 100 * PHP_CONVERSION;
                final RedeemDialog redeemDialog = new RedeemDialog(PaymentActivity.this, "maya", pointsEquivalent,
                        pointsEquivalent / PHP_CONVERSION, new RedeemDialogListener() {
                    @Override
                    public void onDismiss(boolean isConfirmed, String gCashAccountName, String gCashAccountNumber,
                                          String mobileNumber, String payPalEmailAddress) {
                        // Only a confirmed dialog continues to the balance check.
                        if (isConfirmed) {
                            redeemPayment("maya", gCashAccountName, gCashAccountNumber, mobileNumber,
                                    payPalEmailAddress);
                        }
                    }
                });

                new DialogUtils().resizeDialog(PaymentActivity.this, redeemDialog);
                redeemDialog.show();
            }
        });

        buttonMaya250Php.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Php250 becomes 62,500 points.
                pointsEquivalent = 250 * PHP_CONVERSION;
                final RedeemDialog redeemDialog = new RedeemDialog(PaymentActivity.this, "maya", pointsEquivalent,
                        pointsEquivalent / PHP_CONVERSION, new RedeemDialogListener() {
                    @Override
                    public void onDismiss(boolean isConfirmed, String gCashAccountName, String gCashAccountNumber,
                                          String mobileNumber, String payPalEmailAddress) {
                        // Only a confirmed dialog continues to the balance check.
                        if (isConfirmed) {
                            redeemPayment("maya", gCashAccountName, gCashAccountNumber, mobileNumber,
                                    payPalEmailAddress);
                        }
                    }
                });

                new DialogUtils().resizeDialog(PaymentActivity.this, redeemDialog);
                redeemDialog.show();
            }
        });

        buttonMaya500Php.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Php500 becomes 125,000 points.
                pointsEquivalent = 500 * PHP_CONVERSION;
                final RedeemDialog redeemDialog = new RedeemDialog(PaymentActivity.this, "maya", pointsEquivalent,
                        pointsEquivalent / PHP_CONVERSION, new RedeemDialogListener() {
                    @Override
                    public void onDismiss(boolean isConfirmed, String gCashAccountName, String gCashAccountNumber,
                                          String mobileNumber, String payPalEmailAddress) {
                        // Only a confirmed dialog continues to the balance check.
                        if (isConfirmed) {
                            redeemPayment("maya", gCashAccountName, gCashAccountNumber, mobileNumber,
                                    payPalEmailAddress);
                        }
                    }
                });

                new DialogUtils().resizeDialog(PaymentActivity.this, redeemDialog);
                redeemDialog.show();
            }
        });

        buttonLoad20Php.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Php20 becomes 5,000 points; this button may already be hidden by disableLoad20.
                pointsEquivalent = 20 * PHP_CONVERSION;
                // Mode "load" matches none of the other string tests in redeemPayment, so it takes
                // the final else branches: the prepaid load text and sendPaymentRequestLoad.
                final RedeemDialog redeemDialog = new RedeemDialog(PaymentActivity.this, "load", pointsEquivalent,
                        pointsEquivalent / PHP_CONVERSION, new RedeemDialogListener() {
                    @Override
                    public void onDismiss(boolean isConfirmed, String gCashAccountName, String gCashAccountNumber,
                                          String mobileNumber, String payPalEmailAddress) {
                        // Only a confirmed dialog continues to the balance check.
                        if (isConfirmed) {
                            redeemPayment("load", gCashAccountName, gCashAccountNumber, mobileNumber,
                                    payPalEmailAddress);
                        }
                    }
                });

                new DialogUtils().resizeDialog(PaymentActivity.this, redeemDialog);
                redeemDialog.show();
            }
        });

        buttonLoad50Php.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Php50 becomes 12,500 points.
                pointsEquivalent = 50 * PHP_CONVERSION;
                final RedeemDialog redeemDialog = new RedeemDialog(PaymentActivity.this, "load", pointsEquivalent,
                        pointsEquivalent / PHP_CONVERSION, new RedeemDialogListener() {
                    @Override
                    public void onDismiss(boolean isConfirmed, String gCashAccountName, String gCashAccountNumber,
                                          String mobileNumber, String payPalEmailAddress) {
                        // Only a confirmed dialog continues to the balance check.
                        if (isConfirmed) {
                            redeemPayment("load", gCashAccountName, gCashAccountNumber, mobileNumber,
                                    payPalEmailAddress);
                        }
                    }
                });

                new DialogUtils().resizeDialog(PaymentActivity.this, redeemDialog);
                redeemDialog.show();
            }
        });

        buttonLoad100Php.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Php100 becomes 25,000 points.
                pointsEquivalent = 100 * PHP_CONVERSION;
                final RedeemDialog redeemDialog = new RedeemDialog(PaymentActivity.this, "load", pointsEquivalent,
                        pointsEquivalent / PHP_CONVERSION, new RedeemDialogListener() {
                    @Override
                    public void onDismiss(boolean isConfirmed, String gCashAccountName, String gCashAccountNumber,
                                          String mobileNumber, String payPalEmailAddress) {
                        // Only a confirmed dialog continues to the balance check.
                        if (isConfirmed) {
                            redeemPayment("load", gCashAccountName, gCashAccountNumber, mobileNumber,
                                    payPalEmailAddress);
                        }
                    }
                });

                new DialogUtils().resizeDialog(PaymentActivity.this, redeemDialog);
                redeemDialog.show();
            }
        });

        buttonLoad250Php.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Php250 becomes 62,500 points.
                pointsEquivalent = 250 * PHP_CONVERSION;
                final RedeemDialog redeemDialog = new RedeemDialog(PaymentActivity.this, "load", pointsEquivalent,
                        pointsEquivalent / PHP_CONVERSION, new RedeemDialogListener() {
                    @Override
                    public void onDismiss(boolean isConfirmed, String gCashAccountName, String gCashAccountNumber,
                                          String mobileNumber, String payPalEmailAddress) {
                        // Only a confirmed dialog continues to the balance check.
                        if (isConfirmed) {
                            redeemPayment("load", gCashAccountName, gCashAccountNumber, mobileNumber,
                                    payPalEmailAddress);
                        }
                    }
                });

                new DialogUtils().resizeDialog(PaymentActivity.this, redeemDialog);
                redeemDialog.show();
            }
        });

        buttonLoad500Php.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Php500 becomes 125,000 points.
                pointsEquivalent = 500 * PHP_CONVERSION;
                final RedeemDialog redeemDialog = new RedeemDialog(PaymentActivity.this, "load", pointsEquivalent,
                        pointsEquivalent / PHP_CONVERSION, new RedeemDialogListener() {
                    @Override
                    public void onDismiss(boolean isConfirmed, String gCashAccountName, String gCashAccountNumber,
                                          String mobileNumber, String payPalEmailAddress) {
                        // Only a confirmed dialog continues to the balance check.
                        if (isConfirmed) {
                            redeemPayment("load", gCashAccountName, gCashAccountNumber, mobileNumber,
                                    payPalEmailAddress);
                        }
                    }
                });

                new DialogUtils().resizeDialog(PaymentActivity.this, redeemDialog);
                redeemDialog.show();
            }
        });

    }

    // Watches one flag under userMembership for this user and writes it into GlobalVariables, so
    // other code reading that static field sees the latest value.
    private void checkGCashAvailability(String userId) {
        // Points at the single isGCashAvailable value, not the whole membership node, so only
        // changes to that flag wake the listener.
        userMembershipQuery = mFirebaseDatabase.child("userMembership").child(userId).child("isGCashAvailable");
        // The listener stays attached through addValueEventListener, so it runs once with the
        // current value and again on every later change until onDestroy removes it.
        userMembershipListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                try {
                    // A missing value makes getValue return null, String.valueOf turns that into
                    // "null", and the parse fails, so an absent flag is treated as 0.
                    GlobalVariables.isGCashAvailable = Integer.parseInt(String.valueOf(dataSnapshot.getValue()));
                } catch (NumberFormatException e) {
                    // Any unparsable value also closes the gate, which hides all three peso panels
                    // below.
                    GlobalVariables.isGCashAvailable = 0;
                }
                // Same visibility rule as in initialize, applied again now that the server value
                // is known.
                linearLayoutGCash.setVisibility(GlobalVariables.isGCashAvailable == 1 && isGCashAvailable == 1 ?
                        View.VISIBLE : View.GONE);
                linearLayoutMaya.setVisibility(GlobalVariables.isGCashAvailable == 1 && isMayaAvailable == 1 ?
                        View.VISIBLE : View.GONE);
                linearLayoutLoad.setVisibility(GlobalVariables.isGCashAvailable == 1 && isLoadAvailable == 1 ?
                        View.VISIBLE : View.GONE);
            }

            // A failed or denied read changes nothing, so the panels keep the visibility they
            // already had.
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        };
        // Registering the listener starts the read; the query and listener fields let onDestroy
        // detach it later.
        userMembershipQuery.addValueEventListener(userMembershipListener);
    }

    // Checks that the user holds at least pointsEquivalent points, then asks for a final
    // confirmation that names the amount and the account, and dispatches to the send method for
    // the mode.
    private void redeemPayment(final String modeOfPayment, final String name, final String gCashAccountNumber,
                               final String mobileNumber, final String payPalEmailAddress) {
        // The wait dialog covers the one-time balance read below.
        pleaseWaitDialog.show();
        // Reads the whole membership node of the user, and the balance child is taken from the
        // snapshot.
        checkBalanceQuery = mFirebaseDatabase.child("userMembership").child(userId);
        checkBalanceListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                // Starts at 0, so a missing or unparsable balance fails the check for any positive
                // amount.
                int balance = 0;
                try {
                    balance = Integer.parseInt(String.valueOf(dataSnapshot.child("balance").getValue()));
                } catch (NumberFormatException ignored) {
                }
                // The wait dialog is closed before either the confirmation or the shortfall dialog
                // opens.
                new DialogUtils().dismissDialog(pleaseWaitDialog);

                //Check balance and points equivalent
                if (balance >= pointsEquivalent) {
                    String str;
                    // Each branch divides the stored points back into currency: 62,500 points
                    // under "gcash" gives Php250, with the GCash name and number in parentheses.
                    if (modeOfPayment.equals("gcash")) {
                        str = "You are requesting to redeem Php" + StringUtils.formatStr((pointsEquivalent / PHP_CONVERSION), "#,###") +
                                " GCash (" + name + "/" + gCashAccountNumber + "). Continue?";
                    } else if (modeOfPayment.equals("maya")) {
                        // Maya uses the same name and number arguments as GCash, only the label
                        // differs.
                        str = "You are requesting to redeem Php" + StringUtils.formatStr((pointsEquivalent / PHP_CONVERSION), "#,###") +
                                " Maya (" + name + "/" + gCashAccountNumber + "). Continue?";
                    } else if (modeOfPayment.equals("paypal")) {
                        // PayPal divides by USD_CONVERSION and shows a dollar sign with the email
                        // address: 50,000 points gives $5.
                        str = "You are requesting to redeem $" + StringUtils.formatStr((pointsEquivalent / USD_CONVERSION), "#,###") +
                                " PayPal (" + payPalEmailAddress + "). Continue?";
                    } else {
                        // The else branch catches "load" and any other mode string, and it shows
                        // the mobile number.
                        str = "You are requesting to redeem Php" + StringUtils.formatStr((pointsEquivalent / PHP_CONVERSION), "#,###") +
                                " prepaid load (" + mobileNumber + "). Continue?";
                    }

                    //Show alert dialog
                    final ConfirmationDialog dialog = new ConfirmationDialog(PaymentActivity.this, str, true, new DialogDismissListener() {
                        // The confirmation dialog's listener is where the payment is actually
                        // requested; a cancel here leaves everything unchanged.
                        @Override
                        public void onDismiss(boolean isConfirmed) {
                            if (isConfirmed) {
                                // Uses the same mode strings as the first branch; pointsEquivalent
                                // is read again at this moment, not copied earlier.
                                if (modeOfPayment.equals("paypal")) {
                                    sendPaymentRequestPaypal(pointsEquivalent, payPalEmailAddress);
                                } else if (modeOfPayment.equals("gcash")) {
                                    sendPaymentRequestGCash(pointsEquivalent, gCashAccountNumber, name);
                                } else if (modeOfPayment.equals("maya")) {
                                    sendPaymentRequestMaya(pointsEquivalent, gCashAccountNumber, name);
                                } else {
                                    sendPaymentRequestLoad(pointsEquivalent, mobileNumber);
                                }
                            }
                        }
                    });

                    // Ninety percent of the screen width: on a 1080 px wide screen the dialog is
                    // 972 px wide, with its height following the content.
                    int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.90);
                    // The layout is set before show so that the dialog opens at this size.
                    dialog.getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
                    dialog.show();
                } else {
                    // Shown when the balance is short; the required points are formatted with the
                    // grouping pattern "#,###".
                    showInfoDialog("You need at least " + StringUtils.formatStr(pointsEquivalent, "#,###") +
                            " points to redeem.");
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // A failed read also closes the wait dialog, so the screen does not stay blocked,
                // and the database error text is shown as a toast.
                new DialogUtils().dismissDialog(pleaseWaitDialog);
                Toast.makeText(PaymentActivity.this, databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        };
        // A single read, so the balance is fetched fresh for each redeem attempt and nothing stays
        // attached afterwards.
        checkBalanceQuery.addListenerForSingleValueEvent(checkBalanceListener);
    }

    // ===================================
    // Send payment request
    // ===================================

    private void sendPaymentRequestPaypal(int pointsEquivalent, String payPalEmailAddress) {
        // Stores the email so that it is kept in preferences; apply writes it in the background.
        prefs.edit().putString("payPalEmailAddress", payPalEmailAddress).apply();

        // A fresh wait dialog replaces the field, and the dismiss call in the callback acts on
        // this new instance.
        pleaseWaitDialog = new PleaseWaitDialog(PaymentActivity.this);
        pleaseWaitDialog.show();

        // Callable functions are invoked by name; the map below is sent as the request data.
        FirebaseFunctions mFunctions = FirebaseFunctions.getInstance();

        // The payload holds the email and the points, not the dollar amount; the dollar value is
        // derived from the points as shown earlier.
        Map<String, Object> data = new HashMap<>();
        data.put("payPalEmailAddress", payPalEmailAddress);
        data.put("pointsEquivalent", pointsEquivalent);

        // continueWith without an executor runs on the main thread, so the dialogs and toast below
        // can be shown from it. The function answers "Ok" on success; any other string, or the
        // error of a failed call, is shown as the error message.
        mFunctions.getHttpsCallable("requestPaymentPayPal").call(data).continueWith(new Continuation<HttpsCallableResult, String>() {
            @Override
            public String then(@NonNull Task<HttpsCallableResult> task) throws Exception {

                // A successful call is expected to return a String, which is cast directly; a
                // failed call contributes its exception message.
                String result = task.isSuccessful() ? (String) task.getResult().getData()
                        : task.getException().getMessage();

                // The wait dialog is closed before either outcome dialog appears.
                new DialogUtils().dismissDialog(pleaseWaitDialog);

                if ("Ok".equals(result)) {
                    // Reloading clears and refetches the history, so the new request appears at
                    // the top of the list.
                    getTotalItems(userId); //Reload items
                    showInfoDialog("Success! You should receive your payment within " + paymentProcess + " business days.");
                } else {
                    showInfoDialog(result);
                    Toast.makeText(PaymentActivity.this, result, Toast.LENGTH_SHORT).show();
                }
                // The returned string becomes the result of the continuation task, which is not
                // kept or read here.
                return result;
            }
        });
    }

    // Same flow as the PayPal request, but saves the name and number under the GCash preference
    // keys and calls requestPaymentGCash.
    private void sendPaymentRequestGCash(int pointsEquivalent, String gCashAccountNumber, String gCashAccountName) {
        // Two separate edits, each applied on its own; both keys end up written.
        prefs.edit().putString("gcashAccountName", gCashAccountName).apply();
        prefs.edit().putString("gcashAccountNumber", gCashAccountNumber).apply();

        pleaseWaitDialog = new PleaseWaitDialog(PaymentActivity.this);
        pleaseWaitDialog.show();

        FirebaseFunctions mFunctions = FirebaseFunctions.getInstance();

        Map<String, Object> data = new HashMap<>();
        // The account name is sent under the key "name".
        data.put("name", gCashAccountName); //name
        // The GCash account number is sent under the key "mobileNumber", the same key the load
        // request uses for a phone number.
        data.put("mobileNumber", gCashAccountNumber); //number
        data.put("pointsEquivalent", pointsEquivalent);

        // As with PayPal, the continuation runs on the main thread, so dialogs and toasts can be
        // shown from it.
        mFunctions.getHttpsCallable("requestPaymentGCash").call(data).continueWith(new Continuation<HttpsCallableResult, String>() {
            @Override
            public String then(@NonNull Task<HttpsCallableResult> task) throws Exception {

                // The response is handled the same way: "Ok" means success, and any other text is
                // the error to show.
                String result = task.isSuccessful() ? (String) task.getResult().getData()
                        : task.getException().getMessage();

                // Closes the wait dialog created at the start of this method.
                new DialogUtils().dismissDialog(pleaseWaitDialog);

                // A success reloads the history and reports the paymentProcess delay; anything
                // else is shown in a dialog and also as a short toast.
                if ("Ok".equals(result)) {
                    getTotalItems(userId); //Reload items
                    showInfoDialog("Success! You should receive your payment within " + paymentProcess + " business days.");
                } else {
                    showInfoDialog(result);
                    Toast.makeText(PaymentActivity.this, result, Toast.LENGTH_SHORT).show();
                }
                return result;
            }
        });
    }

    // Mirrors the GCash request, with its own preference keys and the requestPaymentMaya function.
    private void sendPaymentRequestMaya(int pointsEquivalent, String gCashAccountNumber, String gCashAccountName) {
        // The Maya account details are kept apart from the GCash ones, so each method keeps its
        // own last-used values.
        prefs.edit().putString("mayaAccountName", gCashAccountName).apply();
        prefs.edit().putString("mayaAccountNumber", gCashAccountNumber).apply();

        pleaseWaitDialog = new PleaseWaitDialog(PaymentActivity.this);
        pleaseWaitDialog.show();

        FirebaseFunctions mFunctions = FirebaseFunctions.getInstance();

        Map<String, Object> data = new HashMap<>();
        // The payload keys are the same as for GCash: "name" and "mobileNumber".
        data.put("name", gCashAccountName); //name
        data.put("mobileNumber", gCashAccountNumber); //number
        data.put("pointsEquivalent", pointsEquivalent);

        // Only the function name differs from the GCash call.
        mFunctions.getHttpsCallable("requestPaymentMaya").call(data).continueWith(new Continuation<HttpsCallableResult, String>() {
            @Override
            public String then(@NonNull Task<HttpsCallableResult> task) throws Exception {

                // "Ok" marks success; otherwise the returned text or the exception message is
                // shown.
                String result = task.isSuccessful() ? (String) task.getResult().getData()
                        : task.getException().getMessage();

                // Closes the wait dialog created at the start of this method.
                new DialogUtils().dismissDialog(pleaseWaitDialog);

                // A success reloads the history; a failure shows the result text twice, in a
                // dialog and as a toast.
                if ("Ok".equals(result)) {
                    getTotalItems(userId); //Reload items
                    showInfoDialog("Success! You should receive your payment within " + paymentProcess + " business days.");
                } else {
                    showInfoDialog(result);
                    Toast.makeText(PaymentActivity.this, result, Toast.LENGTH_SHORT).show();
                }
                return result;
            }
        });
    }

    // Requests prepaid load for a phone number through requestPaymentLoad, after saving that
    // number in preferences.
    private void sendPaymentRequestLoad(int pointsEquivalent, String mobileNumber) {
        prefs.edit().putString("mobileNumber", mobileNumber).apply();

        pleaseWaitDialog = new PleaseWaitDialog(PaymentActivity.this);
        pleaseWaitDialog.show();

        FirebaseFunctions mFunctions = FirebaseFunctions.getInstance();

        Map<String, Object> data = new HashMap<>();
        // Only the phone number and the points are sent; no account name is needed for load.
        data.put("mobileNumber", mobileNumber);
        data.put("pointsEquivalent", pointsEquivalent);

        // Same continuation pattern as the other three payment calls.
        mFunctions.getHttpsCallable("requestPaymentLoad").call(data).continueWith(new Continuation<HttpsCallableResult, String>() {
            @Override
            public String then(@NonNull Task<HttpsCallableResult> task) throws Exception {

                // "Ok" marks success; otherwise the returned text or the exception message is
                // shown.
                String result = task.isSuccessful() ? (String) task.getResult().getData()
                        : task.getException().getMessage();

                // Closes the wait dialog created at the start of this method.
                new DialogUtils().dismissDialog(pleaseWaitDialog);

                // Here the dialog is shown before the reload, the reverse of the other methods;
                // the reload is asynchronous anyway, so both orders give the same result.
                if ("Ok".equals(result)) {
                    showInfoDialog("Success! You should receive your payment within " + paymentProcess + " business days.");
                    getTotalItems(userId); //Reload items
                } else {
                    // Failure path: the server text or the error message is shown in a dialog and
                    // a toast.
                    showInfoDialog(result);
                    Toast.makeText(PaymentActivity.this, result, Toast.LENGTH_SHORT).show();
                }

                // The continuation result is not read by anything in this class.
                return result;
            }
        });
    }

    // Shows a one-button message; the null listener means closing it triggers nothing further.
    private void showInfoDialog(String str) {
        // The boolean argument is passed as true, the same value ConfirmationDialog receives in
        // redeemPayment.
        final InfoDialog dialog = new InfoDialog(this, str, true, null);
        // Resized to the shared dialog size before being shown, like the redeem dialogs.
        new DialogUtils().resizeDialog(this, dialog);
        dialog.show();
    }

    // ===================================
    // Get payment history
    // ===================================

    private void getTotalItems(final String userId) {
        //Show progress bar
        progressBar.setVisibility(View.VISIBLE);

        //Clear existing items
        paymentHistoryList.clear();

        // Reads the whole payment node of the user once, both to count the rows and to fill in any
        // missing sort key before paging starts.
        totalItemsQuery = mFirebaseDatabase.child("userPayments").child(userId);
        // The listener is stored so that onDestroy can remove it if the screen closes before the
        // read returns.
        totalItemsListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Walks every payment row so that each one missing reversedCreateDate gets one
                // written back.
                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                    long createDate = 0;

                    try {
                        // A missing createDate parses as "null", fails, and stays 0.
                        createDate = Long.parseLong(String.valueOf(snapshot.child("createDate").getValue()));
                    } catch (NumberFormatException ignored) {
                    }

                    //Update reverse createDate
                    long reverseCreateDate = 0;
                    try {
                        // An absent or unparsable sort key also ends up as 0, which is the signal
                        // to write it below.
                        reverseCreateDate = Long.parseLong(String.valueOf(snapshot.child("reversedCreateDate").getValue()));
                    } catch (NumberFormatException ignored) {
                    }

                    // Writes the negated createDate, so ascending order on reversedCreateDate
                    // lists rows by descending createDate: createDate 900 becomes -900 and sorts
                    // ahead of 500, which becomes -500. A row whose createDate is 0 gets 0 again
                    // and is rewritten on every load.
                    if (reverseCreateDate == 0) {
                        mFirebaseDatabase.child("userPayments").child(userId).child(snapshot.getKey()).
                                child("reversedCreateDate").setValue((createDate * -1));
                    }
                }

                // The count covers every row of the user, not only the first page, and is handed
                // to the adapter together with the list.
                int totalItems = (int) dataSnapshot.getChildrenCount();
                // A new adapter is created on each load, with this activity as both the context
                // and the LoadMoreClickListener, so the adapter's load more action calls
                // onLoadMoreClick.
                paymentAdapter = new PaymentHistoryAdapter(PaymentActivity.this, PaymentActivity.this, userId,
                        paymentHistoryList, totalItems);
                // A vertical linear layout manager is attached again each time, because the
                // adapter is replaced.
                RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(PaymentActivity.this);
                recyclerView.setLayoutManager(layoutManager);
                recyclerView.setAdapter(paymentAdapter);
                // The list becomes visible even when empty, so the adapter draws whatever it shows
                // for zero rows.
                recyclerView.setVisibility(View.VISIBLE);

                // With no rows there is nothing to page, so the chain ends and the progress bar is
                // hidden here.
                if (totalItems == 0) {
                    progressBar.setVisibility(View.GONE); //Hide progress bar
                } else {
                    // With rows present, paging starts from the smallest sort key, that is, the
                    // newest row.
                    getStartDate();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(PaymentActivity.this, databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        };
        totalItemsQuery.addListenerForSingleValueEvent(totalItemsListener);
    }

    // Finds the sort key of the first row in reversedCreateDate order and starts the first page
    // from there.
    private void getStartDate() {
        // limitToFirst(1) returns at most one child, so the loop below calls getPaymentHistory at
        // most once.
        startDateQuery = mFirebaseDatabase.child("userPayments").child(userId).
                orderByChild("reversedCreateDate").limitToFirst(1);
        startDateListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Cleared before the lookup, so a failed parse leaves 0 rather than a key from an
                // earlier load.
                nextStartDate = 0;
                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                    try {
                        // This value is the starting point of the first page.
                        nextStartDate = Long.parseLong(String.valueOf(snapshot.child("reversedCreateDate").getValue()));
                        // The first page is requested right after the key is known; if parsing
                        // throws, this call is skipped and no page loads.
                        getPaymentHistory(userId, LIMIT, nextStartDate);
                    } catch (NumberFormatException | NullPointerException ignored) {
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // A failed lookup hides the progress bar and shows the database error as a toast.
                progressBar.setVisibility(View.GONE);
                Toast.makeText(PaymentActivity.this, databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        };
        // A single read, detached by the database once it has answered.
        startDateQuery.addListenerForSingleValueEvent(startDateListener);
    }

    // Loads one page of up to qty rows, starting at startDate inclusive in reversedCreateDate
    // order, and appends them to the shared list.
    private void getPaymentHistory(String userId, final int qty, long startDate) {
        // Asks for qty + 1 rows: with 45 rows, the first call returns rows 1 to 21, keeps 20 and
        // uses row 21 as the next start; load more returns rows 21 to 41, and the third call
        // returns rows 41 to 45 and leaves nextStartDate at 0.
        paymentHistoryQuery = mFirebaseDatabase.child("userPayments").child(userId).
                orderByChild("reversedCreateDate").startAt(startDate).limitToFirst(qty + 1);
        // The listener is kept so that onDestroy can detach a page read that is still pending.
        paymentHistoryListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Counts rows as they arrive so that the extra row at position LIMIT + 1 can be
                // recognised; the check uses LIMIT rather than qty, which match in every call
                // here.
                int index = 0;
                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                    index++;
                    //The extra item only marks where the next page starts
                    if (index == LIMIT + 1) {
                        try {
                            // The extra row is not added to the list; only its sort key is kept as
                            // the start of the next page.
                            nextStartDate = Long.parseLong(String.valueOf(snapshot.child("reversedCreateDate").getValue()));
                        } catch (NumberFormatException ignored) {
                        }
                    } else {
                        //Parse data from snapshot
                        nextStartDate = 0;
                        PaymentHistory paymentHistory = new PaymentHistory();

                        long createDate = 0;
                        try {
                            // Missing numeric fields fall back to 0 through the same "null" parse
                            // failure used throughout the class.
                            createDate = Long.parseLong(String.valueOf(snapshot.child("createDate").getValue()));
                        } catch (NumberFormatException ignored) {
                        }
                        double amountRequested = 0;
                        try {
                            // The amount is parsed as a double, so fractional amounts stored on
                            // the server are kept.
                            amountRequested = Double.parseDouble(String.valueOf(snapshot.child("amount").getValue()));
                        } catch (NumberFormatException ignored) {
                        }
                        int status = 0;
                        try {
                            // status and isAudited are kept as raw integers for the adapter to
                            // interpret.
                            status = Integer.parseInt(String.valueOf(snapshot.child("status").getValue()));
                        } catch (NumberFormatException ignored) {
                        }
                        int isAudited = 0;
                        try {
                            isAudited = Integer.parseInt(String.valueOf(snapshot.child("isAudited").getValue()));
                        } catch (NumberFormatException ignored) {
                        }

                        // String.valueOf on a missing child yields the text "null", so absent text
                        // fields reach the model as that four-letter string, not as Java null.
                        paymentHistory.setRemarks(String.valueOf(snapshot.child("remarks").getValue()));
                        paymentHistory.setStatus(status);
                        paymentHistory.setIsAudited(isAudited);
                        paymentHistory.setAmountRequested(amountRequested);
                        paymentHistory.setCreateDate(createDate);
                        // The row's database key is stored with the model, so each entry keeps
                        // track of its source row.
                        paymentHistory.setKey(snapshot.getKey());
                        paymentHistory.setPaypalEmailAddress(String.valueOf(snapshot.child("payPalEmailAddress").getValue()));
                        paymentHistory.setModeOfPayment(String.valueOf(snapshot.child("modeOfPayment").getValue()));
                        paymentHistory.setName(String.valueOf(snapshot.child("name").getValue()));
                        paymentHistory.setMobileNumber(String.valueOf(snapshot.child("mobileNumber").getValue()));
                        // Rows are appended, so pages accumulate; the list is only cleared when
                        // getTotalItems starts a full reload.
                        paymentHistoryList.add(paymentHistory);
                    }
                }
                // The progress bar is hidden only after a page has been processed, which ends the
                // chain started in getTotalItems.
                progressBar.setVisibility(View.GONE); //Hide progress bar
                // The adapter holds the same list object, so this notification is enough to show
                // the new rows.
                paymentAdapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // A failed page hides the progress bar, like the other failure paths.
                progressBar.setVisibility(View.GONE);
                // A rebind brings back the footer's load more button for another try.
                paymentAdapter.notifyDataSetChanged();
                // The database error text is shown as a long toast.
                Toast.makeText(PaymentActivity.this, databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        };
        // A single read; each load more builds a new query and listener, replacing the stored
        // pair.
        paymentHistoryQuery.addListenerForSingleValueEvent(paymentHistoryListener);
    }

    // ===================================
    // Override methods
    // ===================================

    @Override
    public void onDestroy() {
        // The superclass runs first, and the listeners are detached afterwards.
        super.onDestroy();

        //Remove listeners
        if (checkBalanceListener != null) {
            // Each query field holds only its latest query, so only the most recent listener of
            // each kind is removed.
            checkBalanceQuery.removeEventListener(checkBalanceListener);
        }
        if (totalItemsListener != null) {
            // Removes a pending history count read, if any, so that it cannot touch the views
            // after the screen is gone.
            totalItemsQuery.removeEventListener(totalItemsListener);
        }
        if (startDateListener != null) {
            // Removes a pending start key lookup, if any.
            startDateQuery.removeEventListener(startDateListener);
        }
        if (paymentHistoryListener != null) {
            // Removes a pending page read, so that its callback cannot update the adapter after
            // destruction.
            paymentHistoryQuery.removeEventListener(paymentHistoryListener);
        }
        if (userMembershipListener != null) {
            // This is the one listener added with addValueEventListener; without removing it, it
            // would keep running on every flag change after the screen closes.
            userMembershipQuery.removeEventListener(userMembershipListener);
        }
    }

    // Called through the adapter, which received this activity as its listener; it requests the
    // next LIMIT rows starting at the nextStartDate left by the previous page.
    @Override
    public void onLoadMoreClick() {
        //Show load more history
        getPaymentHistory(userId, LIMIT, nextStartDate);
    }

}
