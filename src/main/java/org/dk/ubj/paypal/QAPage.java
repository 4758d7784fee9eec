/*
 * A scroll view that takes its views through one inner vertical LinearLayout with 5 pixels of
 * padding on each side. The single-argument addView is routed into that layout, so several views
 * stack and scroll as one child.
 */
package org.dk.ubj.paypal;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class QAPage extends ScrollView {
  private LinearLayout container;

  public QAPage(Context context) {
    super(context);
    setupLayout(context);
  }

  public QAPage(Context context, AttributeSet attributes) {
    super(context, attributes);
    setupLayout(context);

    return;
  }

  public QAPage(Context context, AttributeSet attributes, int defStyle) {
    super(context, attributes, defStyle);
    setupLayout(context);

    return;
  }

  private void setupLayout(Context context) {
    container = new LinearLayout(context);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
    container.setLayoutParams(params);
    container.setPadding(5, 5, 5, 5);
    container.setOrientation(LinearLayout.VERTICAL);
    // super.addView is used so that the inner layout itself becomes the scroll view's only direct
    // child.
    super.addView(container);
  }

  /**
   * Only this one-argument overload is routed; the other addView overloads still go to ScrollView.
   */
  @Override
  public void addView(View view) {
    container.addView(view);
  }
}
