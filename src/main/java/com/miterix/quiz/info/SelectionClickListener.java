package com.miterix.quiz.info;

import android.view.View;

/**
 * Listener che aggiorna l'intervallo e la seekbar della materia selezionata
 */
class SelectionClickListener implements View.OnClickListener {
    final SingleQuizFragment fragment;

    SelectionClickListener(SingleQuizFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(final View v) {
        // Every button delegates here, so range and seek bar follow the checked materia.
        fragment.refreshSelectedMateria(v);
    }
}
