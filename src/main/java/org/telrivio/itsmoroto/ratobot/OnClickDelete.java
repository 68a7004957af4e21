/*
 * Click listener fixed to one row position that asks its Delayed owner to remove that row through
 * rmDelayed.
 */
package org.telrivio.itsmoroto.ratobot;

import android.view.View;

class OnClickDelete implements View.OnClickListener {
    private int m_pos;
    private Delayed m_topParent;

    public OnClickDelete(int pos, Delayed topParent) {
        m_pos = pos;
        m_topParent = topParent;
    }

    @Override
    public void onClick(View v) {
        m_topParent.rmDelayed(m_pos);

    }
}
