/*
 * Launch screen that shows the loading background, opens StartupActivity in a fresh task after 1
 * s, and finishes itself 2 s after that. When the launch only brought an existing task to the
 * front, it finishes at once so that task is shown unchanged. onDestroy removes every pending
 * Handler callback, so the delayed steps never run after the activity is destroyed.
 */
package com.calberio.ai;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.widget.FrameLayout;

import com.model.ImageStorage;
import com.utilslibrary.FileSizeUtils;

import java.io.File;

public class LoadingActivity extends Activity{
	
	private Handler handler;
	
	@Override  
    protected void onCreate(Bundle savedInstanceState)  {
        super.onCreate(savedInstanceState);
        // This flag is set when an existing task was brought forward, so this new instance is not
        // needed.
        if((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0){ 
        	finish();
        	return;
        }
        ((CalberioApp)getApplication()).addActivity(this);
        FrameLayout view = new FrameLayout(this);
		view.setBackgroundResource(R.drawable.bg_loading);
        setContentView(view);
        
        handler = new Handler();
        // Timeline: StartupActivity opens at about 1000 ms and this activity finishes at about
        // 3000 ms.
        handler.postDelayed(new Runnable() {
            
            public void run() {
            	
            	// StartupActivity finishes unless it is the root of its task, so it starts a task of its own.
            	LoadingActivity.this.startActivity(new Intent(LoadingActivity.this, StartupActivity.class)
            			.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            	// This is the same Handler as the field, so the removal in onDestroy also cancels
            	// the pending finish.
            	Handler handler = LoadingActivity.this.handler;
            	handler.postDelayed(new Runnable() {
            		
            		public void run() {
            			finish();
            		}
            	}, 2000);
            }
        }, 1000);
    }
    
    private void loadTasks(){
    	LoadingTask loadingTask = new LoadingTask();
    	loadingTask.execute(ImageStorage.getImageDir(this).getPath());
    	
    	new Thread(new Runnable() {
			
			@Override
			public void run() {
				String strDir = ImageStorage.getImageDir(getApplicationContext()).getPath();
				if(strDir != null && !strDir.equalsIgnoreCase("")){
					File dir = new File(strDir);
					if(dir.exists()){
						FileSizeUtils.deleteContents(strDir);
					}
				}
			}
		}).start();
    	
    	
    }
    
    @Override
    protected void onDestroy() {
    	if (handler != null) {
    		// A null token removes every pending callback and message on this Handler.
    		handler.removeCallbacksAndMessages(null);
    	}
    	super.onDestroy();
    }
    
    class LoadingTask extends AsyncTask<String, Object, Object>{
		
    	public LoadingTask(){
		}
    	
    	@Override  
        protected void onPreExecute() {// **这个方法是在后台任务开始执行之前调用，在主线程执行**  
                super.onPreExecute();  
        }  
  
        @Override  
		protected Object doInBackground(String... params) {// **这个方法在后台线程执行，完成任务的主要工作**
        	if(params != null && params.length > 0 && new File(params[0]).exists()){
        		FileSizeUtils.deleteContents(params[0]);
        	}
        	return null;
		}
        
        @Override  
        protected void onProgressUpdate(Object... values) {// **这个方法在主线程执行，在publishProgress()方法被调用后执行**
        	super.onProgressUpdate(values);
        }
  
        @Override  
        protected void onPostExecute(Object result)  {// **后台任务执行完毕后被调用，并且将后台执行的结果传递过来  在主线程执行**
                super.onPostExecute(result);  
        }
	}
}
