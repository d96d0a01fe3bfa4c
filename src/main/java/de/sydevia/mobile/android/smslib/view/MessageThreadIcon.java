/*
 * Shows a message thread's kind as an icon. The attribute constructor reads one drawable per Type
 * from styled attributes into a map, with DEFAULT taking the view's own src drawable. setType
 * swaps in the mapped drawable and redraws. In edit mode only a blue background is set, and the
 * map stays empty.
 */
package de.sydevia.mobile.android.smslib.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import de.sydevia.mobile.android.smslib.R;

import java.util.HashMap;

public class MessageThreadIcon extends ImageView {
    public static enum Type {
        DEFAULT (0),
        SINGLE_SMS (R.styleable.MessageThreadIcon_src_single_sms),
        /**
         * Single and freemessage threads share the single_sms attribute, so they show the same
         * drawable.
         */
        SINGLE_FREEMESSAGE (R.styleable.MessageThreadIcon_src_single_sms),
        MULTI_SMS (R.styleable.MessageThreadIcon_src_multi_sms),
        /**
         * All multi-recipient types share the multi_sms attribute.
         */
        MULTI_MIX (R.styleable.MessageThreadIcon_src_multi_sms),
        MULTI_FREEMESSAGE (R.styleable.MessageThreadIcon_src_multi_sms);

        public final int id;

        private Type(int id) {
            this.id = id;
        }
    }
    private final HashMap<Type, Drawable> drawableMap = new HashMap<MessageThreadIcon.Type, Drawable>();

    public MessageThreadIcon(Context context) {
        super(context);
    }

    public MessageThreadIcon(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        if(isInEditMode()) {
            setBackgroundColor(Color.BLUE);
        } else {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.MessageThreadIcon);
            for(Type type : Type.values()) {
                // if the type is DEFAULT there is no valid attribute for this below so we have to
                // use the default drawable attribute here
                if (type == Type.DEFAULT) {
                    drawableMap.put(type, getDrawable());
                } else {
                    // A missing attribute stores null for that type.
                    drawableMap.put(type, ta.getDrawable(type.id));
                }
            }
            ta.recycle();
        }
    }

    public MessageThreadIcon(Context context, AttributeSet attrs) {
        this(context, attrs, 0);

        if(isInEditMode()) {
            setBackgroundColor(Color.BLUE);
        }
    }

    public void setType(Type t) {
        // A type without a drawable clears the image.
        setImageDrawable(drawableMap.get(t));
        invalidate();
    }
}
