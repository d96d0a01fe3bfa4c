/*
 * Shows a message's delivery state as an icon. The attribute constructor reads one drawable per
 * Type from styled attributes into a map, with DEFAULT taking the view's own src drawable. setType
 * swaps in the mapped drawable and, for transmitting and outbox states, runs a rotation animation,
 * clearing it for every other state. In edit mode and with the single-argument constructor the map
 * stays empty.
 */
package de.sydevia.mobile.android.smslib.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import de.sydevia.mobile.android.smslib.R;

import java.util.HashMap;

public class MessageStateIcon extends ImageView {
    public enum Type {
        /**
         * The id 0 is never used as an attribute index, because the constructor treats DEFAULT
         * separately.
         */
        DEFAULT (0),
        DELAYED (R.styleable.MessageStateIcon_src_delayed),
        ERROR_TRANSMISSION (R.styleable.MessageStateIcon_src_error_transmission),
        READ_ALL (R.styleable.MessageStateIcon_src_read_all),
        READ_NOT_ALL (R.styleable.MessageStateIcon_src_read_notall),
        SENT (R.styleable.MessageStateIcon_src_sent),
        /**
         * Shares the transmitting attribute, so OUTBOX shows the same drawable as TRANSMITTING.
         */
        OUTBOX (R.styleable.MessageStateIcon_src_transmitting),
        TRANSMITTING (R.styleable.MessageStateIcon_src_transmitting);

        public final int id;

        private Type(int id) {
            this.id = id;
        }
    }

    private final HashMap<Type, Drawable> drawableMap = new HashMap<MessageStateIcon.Type, Drawable>();
    /**
     * Loaded on the first animated setType and reused afterwards.
     */
    private Animation transmittingAnimation;

    public MessageStateIcon(Context context) {
        super(context);
    }

    public MessageStateIcon(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        if (isInEditMode()) {
            setBackgroundColor(Color.GREEN);
            return;
        }

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.MessageStateIcon);
        for (Type type : Type.values()) {
            // if the type is DEFAULT there is no valid attribute for this below so we have to use
            // the default drawable attribute here
            if (type == Type.DEFAULT) {
                drawableMap.put(type, getDrawable());
            } else {
                // An attribute missing from the XML yields a null drawable for that type.
                drawableMap.put(type, ta.getDrawable(type.id));
            }
        }
        ta.recycle();
    }

    public MessageStateIcon(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void setType(Type t) {
        // A type with no drawable maps to null, which clears the image.
        setImageDrawable(drawableMap.get(t));

        if(t == Type.TRANSMITTING || t == Type.OUTBOX) {
            if(transmittingAnimation == null) {
                transmittingAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_ccw);
            }
            startAnimation(transmittingAnimation);
        } else {
            clearAnimation();
        }

        invalidate();
    }
}
