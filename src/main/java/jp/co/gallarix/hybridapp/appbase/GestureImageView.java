/*
 * A view built on e0_2 whose onTouch turns each ACTION_UP into performClick on the touched view
 * and returns true for every event, so it consumes them all. The setter only stores the listener,
 * and the listener interface declares no methods.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.view.MotionEvent;
import android.view.View;

import j.e0_2;

public class GestureImageView extends e0_2 implements View.OnTouchListener
{
    public interface OnSingleTapUpListener
    {
    }

    public OnSingleTapUpListener singleTapUpListener;

    /**
     * タップリスナーを設定
     *
     * @param listener 設定するリスナー
     */
    public void setOnSingleTapUpListener(OnSingleTapUpListener listener)
    {
        this.singleTapUpListener = listener;
    }

    protected GestureImageView(android.content.Context context)
    {
        super(context);
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event)
    {
        switch(event.getAction())
        {
            case MotionEvent.ACTION_UP:
                view.performClick();
                break;
        }
        return true;
    }
}
