package com.solvelio.vk.player.core.views.fragments;

import com.actionbarsherlock.app.SherlockListFragment;

/**
 * Base of the plain list screens (album tracks, saved audio, recommendations). The list, its
 * progress spinner and the empty text are ListFragment's own (setListAdapter, setListShown,
 * setEmptyText).
 */
public abstract class CustomListFragment extends SherlockListFragment {
}
