/*
 * Click listener fixed to one row position that asks its Programmed owner to remove that program
 * through rmProgram.
 */
package org.telrivio.itsmoroto.ratobot;

import android.view.View;

class OnClickProgramDelete implements View.OnClickListener {
    private int m_pos;
    private Programmed m_topParent;
    public OnClickProgramDelete(int pos,Programmed topParent){
        m_pos = pos;
        m_topParent = topParent;
    }
    @Override
    public void onClick(View v) {

        m_topParent.rmProgram(m_pos);
    }
}
