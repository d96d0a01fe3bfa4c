/*
 * A vertical block that inflates a layout with a play button, an image and a text view. Every
 * constructor calls init to look up those children. The show and hide methods toggle visibility
 * between VISIBLE and GONE, so a hidden part takes no space. Once attached, the view forces
 * vertical orientation and wrap_content size.
 */
package de.sydevia.mobile.android.smslib.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.sydevia.mobile.android.smslib.R;

public class MmsSlideView extends LinearLayout {

  private Button mButton;

  private ImageView mImage;

  private TextView mText;

  public MmsSlideView(Context context) {
    super(context);

    init(context);
  }

  public MmsSlideView(Context context, AttributeSet attrs) {
    super(context, attrs);

    init(context);
  }

  public MmsSlideView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    init(context);
  }

  private void init(Context context) {
    // attachToRoot is true, so the inflated children live inside this view.
    LayoutInflater.from(context).inflate(R.layout.mms_slide_view, this, true);

    mButton = (Button) findViewById(R.id.playBtn);
    mImage = (ImageView) findViewById(R.id.mmsImage);
    mText = (TextView) findViewById(R.id.message);
  }

  
  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();

    setOrientation(LinearLayout.VERTICAL);
    // The cast assumes the parent supplied LinearLayout parameters, as when the view is added to a
    // LinearLayout.
    LayoutParams layoutParams = (LayoutParams) getLayoutParams();
    layoutParams.width = LayoutParams.WRAP_CONTENT;
    layoutParams.height = LayoutParams.WRAP_CONTENT;
    setLayoutParams(layoutParams);
  }

  public Button getButton() {
    return mButton;
  }

  public ImageView getImage() {
    return mImage;
  }

  public TextView getText() {
    return mText;
  }

  public void showText(CharSequence text) {
    // The text is made visible first, so a view hidden earlier shows again.
    mText.setVisibility(VISIBLE);
    mText.setText(text);
  }

  public void hideText() {
    mText.setVisibility(GONE);
  }

  public void showImage(Bitmap bitmap) {
    mImage.setVisibility(VISIBLE);
    mImage.setImageBitmap(bitmap);
  }

  public void hideImage() {
    mImage.setVisibility(GONE);
  }
}
