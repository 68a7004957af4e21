/*
 * Base for constraint-layout views whose subclasses build themselves in init, which every
 * constructor calls right after the parent constructor. Because this runs inside the base
 * constructor, subclass field initializers have not run yet when init executes.
 */
package org.telrivio.itsmoroto.ratobot;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;

abstract public class MyAbstractView extends ConstraintLayout {

    private int m_reslayout;

    public MyAbstractView(Context context){
        super(context);
        init();
    }
    public MyAbstractView(Context context, AttributeSet attrs){
        super(context,attrs);
        init();
    }
    public MyAbstractView(Context context, AttributeSet attrs, int defStyle){
        super(context,attrs,defStyle);
        init();
    }

    /**
     * Refreshes the view's contents from its data source.
     */
    abstract protected void reload();

    abstract protected void init();



}
