/*
 * Builds a BaseView for a context and adds no state or behaviour of its own.
 */
package com.melnetix.nakedking_orcVer;

import android.content.Context;

/**
 * BaseView under the name StageScene and the battle screen extend; all state is BaseView's.
 */
public class GameView extends BaseView
{
	public GameView(Context context){
		super(context);
	}
}
