package com.minelor.spartanwar.consts;

import com.minelor.spartanwar.R;

public class RConst {
	
	/**
	 * Copies generated R ids into plain static fields. Any field read before this runs, or never
	 * assigned here, stays 0.
	 */
	public static void init(){
		anim.init();
		layout.init();
		id.init();
		drawable.init();
		string.init();
	}
	
	public static class anim{
		public static int skip_fadeout_anim,loading_view_anim;
		
		public static void init(){
			skip_fadeout_anim = R.anim.skip_fadeout_anim;
		}
	}
	public static class layout{
		public static int loading_view;
		
		public static void init(){
		}
	}
	public static class id{
		public static int loadingsword;
		
		public static void init(){
		}
	}
	public static class drawable{
		public static int movie_skip_btn_shape,skip;
		
		public static void init(){
			movie_skip_btn_shape = R.drawable.movie_skip_btn_shape;
			skip = R.drawable.skip;
		}
	}
	public static class string{
		public static int app_name;
		
		public static void init(){
			app_name=R.string.app_name;
		}
	}
	
}
