/*
 * Feeds a list view with birthday entries, each row showing a title, two names and a thumbnail,
 * and opens the prediction screen when a row is tapped. Entries live in a static list shared by
 * every adapter. setSourceIconified or addSourceIconified fill that list and ask the
 * ImageDownloader for pictures not yet in its static table. The downloader reports back through
 * the listener methods, which redraw the list. getView then looks each picture up, scales it once
 * and keeps it in the static LocalImg table for later rows and for getImage.
 */
package com.jalvovik.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.jalvovik.astro.BdayPredictionActivity;
import com.jalvovik.astro.R;
import com.jalvovik.ethreads.ImageDownloader;
import com.jalvovik.ethreads.ImageDownloaderListener;
import com.jalvovik.messages.BdayBean;
import com.jalvovik.util.ImageCache;
import com.jalvovik.util.ImageUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

/**
 * Context, cache and downloader are transient, and the list and image tables are static, so none
 * of them is carried by a serialized adapter.
 */
public class FbBdayListAdapter  extends BaseAdapter implements Serializable, ImageDownloaderListener {



	private static final long serialVersionUID = 2679887824070220768L;

    protected transient Activity mContext;
    public transient ImageCache mImageCache;
    
    /**
     * Holds thumbnails that getView has already scaled, keyed by thumbnail id.
     */
    public static Hashtable<String,Bitmap> LocalImg;
    public static Hashtable<String,Bitmap> facebookImage;
    
    protected transient  ImageDownloader mImageDownloader;

    /**
     * Every constructor resets this to null, so a new adapter starts empty until
     * setSourceIconified adopts a list.
     */
    public static ArrayList<BdayBean> mList = null;

    public boolean mhideSource = false;
    boolean mUseProxy = false; 
    
    public FbBdayListAdapter(Activity context) {
        mContext = context;
        // The static table is made once and kept: a new adapter still finds the thumbnails an
        // earlier one scaled, and never scales them again from the downloader's table.
        if (LocalImg == null)
            LocalImg = new Hashtable<String, Bitmap>();
        mImageDownloader = new ImageDownloader(mImageCache,mContext);
        
        mImageDownloader.setListener(this);
        mList = null; 
    }
    
    /**
     * Builds the downloader with the given cache through setImageCache, so downloads can be
     * requested straight away.
     */
    public FbBdayListAdapter(Activity context, ImageCache imageCache) {
        mContext = context;
        init(imageCache);
        if (LocalImg == null)
            LocalImg = new Hashtable<String, Bitmap>();
        mList = null; 
    }
    
    /**
     * No downloader is made here, so setImageCache must run before any download is requested.
     */
    public FbBdayListAdapter(Activity context, String[] data) {
        mContext = context;
        if (LocalImg == null)
            LocalImg = new Hashtable<String, Bitmap>();
        mList = null;
    }
    /**
     * Replaces the downloader with one bound to the new cache and registers this adapter as its
     * listener, so download progress and the end of a download trigger a redraw.
     */
    public void setImageCache(ImageCache imageCache){
        	 mImageDownloader = new ImageDownloader(imageCache,mContext);
             
             mImageDownloader.setListener(this);
             mImageCache = imageCache; 
       }
    
    private void init(ImageCache imageCache) {
        setImageCache(imageCache);
        
    }

  
		/**
		 * Adopts citems only while no list is held; otherwise citems is ignored and the held list
		 * is scanned again. Each entry with a thumbnail id yields a Graph picture URL built from
		 * that id, and the URL is kept only when the downloader's table has nothing under it. Null
		 * citems does nothing.
		 */
		public void setSourceIconified(ArrayList<BdayBean> citems){
			
			if(citems != null)
			{
				if(mList == null)
				 {
					mList = citems;
				 }
		            ArrayList<String> urls = new ArrayList<String>();
		            Iterator<BdayBean> it = mList.iterator();         
		            BdayBean entry;
		            
		            //finds Null image URLs
		            while(it.hasNext()){
		                entry = it.next();
		                if(entry.getThumbnail() !=null )
		                {	
		                    String turl = "http://graph.facebook.com/"+entry.getThumbnail()+ "/picture";
		                    if(ImageDownloader.bitmapImage == null)
		                    	urls.add(turl);
		                    else if ( ImageDownloader.bitmapImage.get(turl)== null)
		                    {	
		                    	urls.add(turl);
		                    }
		                }
			        }
		            // The request is skipped while the downloader still has a task, so a second
		            // call during a download queues nothing. A rejected task is printed and
		            // dropped, and rows keep the default icon.
		            try{
		            	if(mImageDownloader.getUserTask() == null)
		            		mImageDownloader.getImages(urls);
		            }catch(RejectedExecutionException e){
		                e.printStackTrace();
		            } 
			}
		}     
			
			/**
			 * Appends to the held list, which must already exist, then requests pictures for the
			 * new entries only. Unlike setSourceIconified, it sends the request even while an
			 * earlier download is still running.
			 */
			public void addSourceIconified(List<BdayBean> list) 
			{
				if(list!= null){
					for(int  i = 0 ; i < list.size();i++)
					{
						mList.add(list.get(i));
					} 
					
			            ArrayList<String> urls = new ArrayList<String>();
			            Iterator<BdayBean> it = list.iterator();         
			            BdayBean entry;
			            
			            //finds Null image URLs
			            while(it.hasNext()){
			                entry = it.next();
			                if(entry.getThumbnail() !=null )
			                {	
			                	String turl = "http://graph.facebook.com/"+entry.getThumbnail()+ "/picture";
			                	if(ImageDownloader.bitmapImage == null)
			                    	urls.add(turl);
			                    else if ( ImageDownloader.bitmapImage.get(turl)== null)
			                    	urls.add(turl);
			                    
			                }
				        }
			            try{
			            	mImageDownloader.getImages(urls);
			            }catch(RejectedExecutionException e){
			                e.printStackTrace();
			            } 
				}
			 
			
		}
	
		/**
		 * Each progress report redraws the list, so rows pick up pictures as they arrive instead
		 * of only at the end.
		 */
		@Override
		public void imageDownloadProgress(int imageDownloaded, int imageCount) {
			notifyDataSetChanged();	
		}

		@Override
		public void asynOperationEnded() {
			notifyDataSetChanged();
			    
		}

		@Override
		public void asynOperationStarted()
		{   
		}
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			
		}

	    /**
	     * Returns zero while no list is held, so an unset adapter shows no rows.
	     */
	    public int getCount() {
	    	
	        if(mList != null)
	        return mList.size();
	        else
	        	return 0;      
	    }

	    public BdayBean getItem(int position)  {
	        return mList.get(position);
	    }

	    /**
	     * The position serves as the id, so an id matches its entry only while the list order
	     * stays unchanged.
	     */
	    public long getItemId(int position) {
	        return position;
	    }
	    
	 
	    /**
	     * Rescans the held list and requests the pictures still missing. It needs a downloader and
	     * does nothing while the list is null.
	     */
	    public void refreshList() {
	    	setSourceIconified(mList); 
	    }
	    
	    
	    /**
	     * Shared by the table and both name views of every row, each of which carries the entry id
	     * as its tag. It opens the prediction screen with this activity's extras plus that id as
	     * fbFriendId. Any failure, such as a missing tag, is printed and the tap is ignored.
	     */
	    protected View.OnClickListener mOnBdayClickListener = new View.OnClickListener() {
	        public void onClick(View v) {
	            try {
	            	Intent intent;
								
						intent = new Intent(mContext, BdayPredictionActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            		intent.putExtras(mContext.getIntent());
	            		intent.putExtra("fbFriendId",v.getTag().toString());
				    mContext.startActivity(intent);
							
	            } catch (Exception e) {
				e.printStackTrace(); 
				}
	        }
	    };
	    
	    protected View.OnClickListener mOnTeamStatsClickListener = new View.OnClickListener() {
	        public void onClick(View v) {
	        }
	    	
	    };

	    /**
	     * A new row is inflated and its views are cached in a ViewHolder set as its tag, while a
	     * recycled row takes its holder back from the tag. Every field is set again on each call,
	     * because a recycled row still shows the previous entry.
	     */
	    public  View getView(int position, View convertView, ViewGroup parent) {
	        ViewHolder holder;

	        View row = convertView;
	        if (row == null) {
	            row = mContext.getLayoutInflater().inflate(R.layout.teamlist_rown, null);
	            holder = new ViewHolder();

	            holder.mtable1   		= (TableLayout)row.findViewById(R.id.mtable1);
	            holder.team  			= (TextView) row.findViewById(R.id.team);
	            holder.team1  			= (TextView) row.findViewById(R.id.team1);
	            holder.team2  			= (TextView) row.findViewById(R.id.team2);
	            holder.thumb1   		= (ImageView) row.findViewById(R.id.imgt1);
	            
	            
	            row.setTag(holder);
	        } else {
	            holder = (ViewHolder) row.getTag();
	        }
	        	holder.mtable1.setTag(mList.get(position).getId());
	        	holder.mtable1.setOnClickListener(mOnBdayClickListener);
	        if(mList.get(position).getTitle() != null )
	        {
	        	holder.team.setTag(mList.get(position).getTitle());
	        	holder.team.setText(mList.get(position).getTitle());
	        	// Visibility is restored here because a recycled row may have been hidden for an
	        	// entry that had no title.
	        	holder.team.setVisibility(View.VISIBLE);
	        }else
	        {
	        	holder.team.setVisibility(View.GONE);
	        }
		        
		       
	        	holder.team1.setTag(mList.get(position).getId());
	        	holder.team1.setOnClickListener(mOnBdayClickListener);
	        	holder.team1.setText(mList.get(position).getSName());
	        	holder.team2.setTag(mList.get(position).getId());
	        	holder.team2.setOnClickListener(mOnBdayClickListener);
	        	holder.team2.setText(mList.get(position).getName());
	        

	        //**********************************THUMB1
	        if(mList.get(position).getThumbnail() != null)
	        {
	        // Lookup order is LocalImg, then the downloader's table by thumbnail id, then the
	        // image cache by full URL.
	        Bitmap mb =  LocalImg.get(mList.get(position).getThumbnail()) ;
	        	if(mb == null)
		        {
	        		
	        		if(ImageDownloader.bitmapImage == null)
	        		{
	    				
		        		try
		        		{
			        			mb = ImageDownloader.bitmapImage.get( mList.get(position).getThumbnail());
		        		}catch(Exception e )
		        		{
		        		}		
	        		}
	        		else if((ImageDownloader.bitmapImage.get( mList.get(position).getThumbnail())!= null))
		        	{
	        			mb = ImageDownloader.bitmapImage.get( mList.get(position).getThumbnail()) ;
		        	}
		        	else
		        	{	// Case if the image has been clear from the hast but avalible in the cache
			        		try
			        		{
			        			mb = mImageCache.get("http://graph.facebook.com/"+mList.get(position).getThumbnail()+ "/picture");
			        		}catch (Exception e) {
							}
			        	}
		        	if(mb!= null)
	        			{
	        				// scaleAndFrame is asked for twice the bitmap's size, so a 50x50
	        				// picture asks for 100x100. The result is stored under the thumbnail
	        				// id in both tables, so later rows find it in LocalImg and skip
	        				// scaling.
	        				mb = ImageUtil.scaleAndFrame(mb, mb.getWidth()*2, mb.getHeight()* 2, mContext);
	        				LocalImg.put(mList.get(position).getThumbnail(), mb );
	        				ImageDownloader.bitmapImage.put(mList.get(position).getThumbnail(), mb);	
	        			}
	        		}
	        // A row with no picture found, or with no thumbnail id, gets the default icon, which
	        // also replaces a recycled row's old picture.
	        if(mb!=null)
	        holder.thumb1.setImageBitmap(mb);
	    	else
	    		holder.thumb1.setImageResource(R.drawable.icon2);
			}
	        else
	        	{
	        	holder.thumb1.setImageResource(R.drawable.icon2);
	        	}
	        
	        return row;
	    }
	    /**
	     * Caches a row's child views so that recycled rows skip findViewById.
	     */
	    static class ViewHolder {
	        TableLayout mtable1;
	    	TextView  team;
	        TextView  team1;
	        TextView  team2;
	        TextView  teamStat;
	          
	        ImageView thumb1;
	        ImageView thumbStat;
	    }

	    /**
	     * Returns only an already scaled picture, which stays null until getView has drawn that
	     * row with its picture found.
	     */
	    public Bitmap getImage(int position)
	    {
			return LocalImg.get(mList.get(position).getThumbnail()) ;
	    	
	    }

}
