/*
 * A screen where the user picks one of seven amounts and pays through the payment library.
 * onCreate fills a single payment record and wires the views and a handler, and onResume calls
 * startPayment until the service has been set up. startPayment checks the network and then runs
 * sendPayment on a worker thread, which posts message 0 (add the pay button) or message 1 (show an
 * error) to the handler. A tap on the pay button sets the chosen amount and starts the checkout
 * intent, and its result brings up a ResultsPage through setStep(10).
 */
package org.dk.ubj.paypal;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.paypal.android.MEP.g;
import com.paypal.android.MEP.k;
import com.paypal.android.MEP.o;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.dk.blackjack.MainActivity;
import org.dk.blackjack.R;
import org.dk.blackjack.SoundManager;

public class PayPalActivity extends Activity implements OnClickListener {
  /**
   * Looked up by appInfo.defaultLanguage in sendPayment.
   */
  private static String[] currencyCodes = {
      "AUD", "BRL", "CAD", "CZK", "DKK", "EUR", "HKD", "HUF", "ILS", "JPY", "MYR", "MXN", "NOK", "NZD", "PHP", "PLN", "GBP", "SGD", "SEK", "CHF",
      "TWD", "THB", "USD"
  };

  /**
   * Looked up by appInfo.languageIndex in sendPayment.
   */
  public static String[] localeCodes = {
      "de_AT", "de_CH", "de_DE", "en_AT", "en_AU", "en_BE", "en_CA", "en_CH", "en_DE", "en_ES", "en_FR", "en_GB", "en_HK", "en_IN", "en_JP",
      "en_MX", "en_NL", "en_PL", "en_SG", "en_TW", "en_US", "es_AR", "es_ES", "es_MX", "fr_BE", "fr_CA", "fr_CH", "fr_FR", "it_IT", "ja_JP",
      "nl_BE", "nl_NL", "pl_PL", "pt_BR", "zh_HK", "zh_TW"
  };

  /**
   * Starts the opposite fade whenever one ends, so infoText keeps pulsing until clearAnimation
   * stops it.
   */
  private final class FadeListener implements AnimationListener {
    private PayPalActivity activity;

    private FadeListener() {
      activity = PayPalActivity.this;
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
      if (animation == activity.fadeInAnimation) {
        activity.infoText.clearAnimation();
        activity.infoText.startAnimation(activity.fadeOutAnimation);
      } else {
        activity.infoText.clearAnimation();
        activity.infoText.startAnimation(activity.fadeInAnimation);
      }
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {}

    @Override
    public final void onAnimationStart(Animation animation) {}
  }

  Handler handler;
  /**
   * Set in onCreate, and read through getInstance by startPayment, onClick and the handler.
   */
  static PayPalActivity instance;

  private TextView infoText;
  public String title;
  public String message;
  public String detail;
  public boolean succeeded;
  private boolean paymentInProgress;  
  /**
   * Only the value 10 changes the screen.
   */
  private int step = 0;
  
  private TableLayout tableLayout;

  private QAPage resultsPage;
  private g checkoutService;
  private String clientId;
  private int environment;
  public boolean sandboxMode;
  private ArrayList payments;
  private CheckoutState paymentConfig;
  private PayPalConfig appInfo;
  private Button retryButton;
  private Animation fadeInAnimation;
  private Animation fadeOutAnimation;

  private o checkout;
  private k payButton;
  private LinearLayout buttonLayout;
  private boolean serviceStarted;

  /**
   * Kept in the same order as tokenButtons and as the labels in table row 1; the default index 2
   * is 3, which matches the message "3" set in onCreate.
   */
  private double[] amounts = { 1.49, 2, 3, 4, 5, 7, 9 };
  private ImageButton tokenButtons[] = new ImageButton[amounts.length];

  private int selectedAmount = 2;

  public PayPalActivity() {}

  public static PayPalActivity getInstance() {
    return instance;
  }

  /**
   * Value 10 replaces the content with a ResultsPage. Any other value only records the step, so
   * setStep(0) in onCreate does nothing visible.
   */
  private void setStep(int value) {
    if (value != 0) {
      switch (value) {
      case 10:
        resultsPage = new ResultsPage(this);
        setContentView(resultsPage);
      }
    }

    step = value;
  }

  /**
   * Tapping the selected token, or a view that is not a token, changes nothing. Tapping r4 bolds
   * its label green, swaps the token images and stores "5.0" as the payment message.
   */
  private void selectAmount(View view) {
    for (int i = 0; i < tokenButtons.length; i++) {
      if (view == tokenButtons[i]) {
        if (i != selectedAmount) { 
          TableRow row = ((TableRow) tableLayout.getChildAt(1));
          TextView originalAmount = (TextView) (row.getChildAt(selectedAmount));
          originalAmount.setTypeface(null, Typeface.NORMAL);
          originalAmount.setTextColor(0xFFFFFFFF);

          TextView text = (TextView) (row.getChildAt(i));
          text.setTypeface(null, Typeface.BOLD);
          text.setTextColor(0xFF00FF00);

          tokenButtons[selectedAmount].setImageResource(R.drawable.token);
          tokenButtons[i].setImageResource(R.drawable.token2);

          selectedAmount = i;
          ((PaymentDetails) payments.get(0)).message = String.valueOf(amounts[i]);
        }

        break;
      }
    }
  }

  /**
   * Payment setup starts only when there is a network connection, or when environment is 2.
   */
  private void startPayment() {
    boolean ready = false;
    // Environment 2 skips the network check
    if (environment == 2) { 
      ready = true;
    }
    else {
      ConnectivityManager connManager = (ConnectivityManager) PayPalActivity.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
      ready = activeNetwork != null && activeNetwork.isConnected(); 
    }

    if (ready) {
      infoText.setText(PayPalActivity.getInstance().getResources().getString(R.string.ppinit));
      infoText.startAnimation(fadeInAnimation);

      if (retryButton != null) {
        retryButton.setVisibility(View.INVISIBLE);
      }

      // Views are not touched on this thread; the outcome goes back through the handler created in
      // onCreate.
      new Thread() {
        public final void run() {
          sendPayment();
          // Message 0 is sent only while an activity instance exists and the check on g.a()
          // passes; every other outcome shows the error text.
          if (instance != null && g.a().b()) { 
            handler.sendEmptyMessage(0);
          } else {
            handler.sendEmptyMessage(1);
          }
        }
      }.start();
    }
    else {
      showError((String) (PayPalActivity.getInstance().getResources().getString(R.string.pperr) + "\n" + PayPalActivity.getInstance().getResources().getString(R.string.noNetwork)));
    }
  }

  /**
   * Stops the pulse, shows the text in yellow and reveals the retry button, which is looked up and
   * wired only on the first error.
   */
  public final void showError(String text) {
    infoText.clearAnimation();
    infoText.setTextColor(0xFFFFFF00);
    infoText.setText(text);

    if (retryButton == null) {
      retryButton = (Button) findViewById(R.id.cmdTry);
      retryButton.setOnClickListener(this);
    }
    retryButton.setVisibility(View.VISIBLE);
  }

  /**
   * Does nothing unless the client id, the payment title and message, and both configured URLs are
   * non-empty. serviceStarted is set only on this path, so onResume keeps retrying until the
   * parameters pass.
   */
  public final void sendPayment() {
    boolean goodParams = clientId != null && clientId.length() > 0;
    goodParams = goodParams && payments.size() > 0;
    goodParams = goodParams && ((PaymentDetails) payments.get(0)).title != null && ((PaymentDetails) payments.get(0)).title.length() > 0;
    goodParams = goodParams && ((PaymentDetails) payments.get(0)).message != null && ((PaymentDetails) payments.get(0)).message.length() > 0;
    goodParams = goodParams && appInfo.endpointUrl != null && appInfo.endpointUrl.length() > 0;
    goodParams = goodParams && appInfo.webUrl != null && appInfo.webUrl.length() > 0;

    if (goodParams) {
      checkoutService = g.a();
      if (!serviceStarted) {
        if (checkoutService == null)
          checkoutService = g.a(this, clientId, environment);
        serviceStarted = true;
      }      
      
      checkout = new o();
      checkout.a(currencyCodes[appInfo.defaultLanguage]);
      checkout.f(appInfo.apiUser);
      checkout.g(appInfo.apiPassword);
      checkout.b(((PaymentDetails) payments.get(0)).title);

      // The message must parse as a decimal, such as "1.49"; any other text throws
      // NumberFormatException on the worker thread.
      BigDecimal totalAmount = new BigDecimal(((PaymentDetails) payments.get(0)).message);
      checkout.a(totalAmount);
      checkout.a(((PaymentDetails) payments.get(0)).retryCount);
      checkout.b(((PaymentDetails) payments.get(0)).languageCode);
 
      // Each optional identifier is applied only when it is non-empty.
      if (((PaymentDetails) payments.get(0)).correlationId.length() > 0)
        checkout.e(((PaymentDetails) payments.get(0)).correlationId);

      if (((PaymentDetails) payments.get(0)).transactionId.length() > 0)
        checkout.c(((PaymentDetails) payments.get(0)).transactionId);

      if (((PaymentDetails) payments.get(0)).errorId.length() > 0)
        checkout.d(((PaymentDetails) payments.get(0)).errorId);

      checkoutService.a(localeCodes[appInfo.languageIndex]);
      checkoutService.b(appInfo.endpointUrl);
      checkoutService.c(appInfo.webUrl);
      checkoutService.a(o.a);
      checkoutService.q();
      checkoutService.a(o.b);
    }
  }

  /**
   * Runs on handler message 0, after sendPayment has set checkoutService.
   */
  public final void addPayButton() {
    payButton = checkoutService.a(this, appInfo.mode, appInfo.flags);
    payButton.setOnClickListener(this);
    buttonLayout.addView(payButton);

    infoText.clearAnimation();
    infoText.setText("");
    infoText.setVisibility(View.GONE);
  }

  /**
   * Request code matched in onActivityResult.
   */
  static final int RESULT_DONE = 1;

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Every result code for this request leads to the results page.
    if (requestCode == RESULT_DONE) {
      setStep(10);
    }
  }

  @Override
  public void onClick(View view) {
    if (!MainActivity.muted)
      SoundManager.playSound(19);

    if (view == payButton) {
      // Nothing here clears paymentInProgress, so later taps on the pay button are ignored.
      if (!paymentInProgress) {
        payButton.setVisibility(View.GONE);
        tableLayout.setVisibility(View.GONE);
        infoText.setVisibility(View.VISIBLE);
        infoText.setText(PayPalActivity.getInstance().getResources().getString(R.string.loading));
        paymentInProgress = true;
        
        PayPalActivity activity = PayPalActivity.getInstance();
        // The amount comes straight from the amounts array, not from the message string.
        BigDecimal totalAmount = BigDecimal.valueOf(amounts[selectedAmount]);
        checkout.a(totalAmount);

        Intent intent = activity.checkoutService.a(activity.checkout, activity, new TaxCalculator(), new PaymentCallbacks());
        activity.startActivityForResult(intent, RESULT_DONE);
      }
    }
    else if (view == retryButton) {
      startPayment();
    }
    else {
      selectAmount(view);
    }
  }
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Set before anything else, because the handler and startPayment reach the activity through
    // getInstance.
    instance = this;
    clientId = "YOUR_PAYPAL_APP_ID";
    environment = 1;

    paymentConfig = new CheckoutState();
    appInfo = new PayPalConfig();
    payments = new ArrayList();

    checkoutService = null;
    serviceStarted = false;

    // The list holds exactly one payment, and every read uses index 0.
    payments.clear();
    payments.add(new PaymentDetails());
    ((PaymentDetails) payments.get(0)).title = "merchant@shop.example";
    ((PaymentDetails) payments.get(0)).message = "3";
    ((PaymentDetails) payments.get(0)).correlationId = "UBJ3D";

    // Built on the main thread, so handleMessage runs there and can update views.
    handler = new Handler() {
      @Override
      public final void handleMessage(Message msg) {
        switch (msg.what) {
          case 0:
            addPayButton();
          break;
          case 1:
            showError(PayPalActivity.getInstance().getResources().getString(R.string.pperr));
          break;
        }
      }
    };

    // One listener serves both animations, and onAnimationEnd tells them apart by identity.
    FadeListener fadeListener = new FadeListener();
    fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fadein);
    fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fadeout);
    fadeInAnimation.setAnimationListener(fadeListener);
    fadeOutAnimation.setAnimationListener(fadeListener);

    setContentView(R.layout.paypal);
    tableLayout = (TableLayout) findViewById(R.id.lytTbl);
    buttonLayout = (LinearLayout) findViewById(R.id.lytBtn);
    infoText = (TextView) findViewById(R.id.txtInfo);

    // These ids must follow the order of amounts, since a button's array index selects its amount.
    tokenButtons[0] = (ImageButton) findViewById(R.id.r0);
    tokenButtons[1] = (ImageButton) findViewById(R.id.r1);
    tokenButtons[2] = (ImageButton) findViewById(R.id.r2);
    tokenButtons[3] = (ImageButton) findViewById(R.id.r3);
    tokenButtons[4] = (ImageButton) findViewById(R.id.r4);
    tokenButtons[5] = (ImageButton) findViewById(R.id.r5);
    tokenButtons[6] = (ImageButton) findViewById(R.id.r6);      
    for (int i = 0; i < tokenButtons.length; i++) {
      tokenButtons[i].setOnClickListener(this);
    }

    setStep(step);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    return null;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Payment setup is retried on each resume until sendPayment sets serviceStarted.
    if (!serviceStarted)
      startPayment();
  }
}
