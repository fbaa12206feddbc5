/*
 * Shows a paged list of the users who follow the account named by the "username" extra, and lets
 * the viewer open a profile, upvote a user or toggle following them from each row. onCreate wires
 * the RecyclerView to a UserAdapter and starts the first LoadUsersTask after a short delay.
 * Pulling from the top clears the list and reloads, while pulling from the bottom appends the next
 * page. The isLoading flag is shared by the refresh listener, the delayed start and LoadUsersTask,
 * so a new page load is not started while one is running. Row buttons go through touchListener and
 * buttonActionListener to VoteTask or FollowTask, which POST with stored cookies and update the
 * UserProfile at the tapped position on success.
 */
package com.welletor.panoraman;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import com.welletor.panorama.R;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.nearme.AppSettings;
import app.nearme.UserProfile;

public class FollowerUsersActivity extends AppCompatActivity {

	private RecyclerView recyclerView;
	private SwipyRefreshLayout refreshLayout;
	private UserAdapter adapter;

	/**
	 * Set on the UI thread before a LoadUsersTask starts and cleared in its onPostExecute. Both
	 * the refresh listener and the delayed first load return without starting a task while it is
	 * true.
	 */
	private boolean isLoading;

	/**
	 * Stays null when the activity is started without extras. It is used in the toolbar title and
	 * as the %s of fansUrl.
	 */
	private String username;
	
	/**
	 * The %s receives username and the %d the start and end offsets, formatted with Locale.US.
	 */
	private String fansUrl = "https://www.welletor.com/api/browse/user/%s/fans/%d/%d/";
	/**
	 * POST target of VoteTask; the form body carries publicid, on and value.
	 */
	private String voteUrl ="https://www.welletor.com/api/vote/";
	/**
	 * Placeholders are the user's public id, the ppe id and a height in pixels; onBindViewHolder
	 * passes 128. Unlike fansUrl, it is formatted with the default Locale.
	 */
	private String imageUrl = "https://static.welletor.com/php/getimage.php?euid=%s&ppeid=%s&h=%d";
	/**
	 * FollowTask chooses this URL or removeFavoriteUrl from the row's isFavorite flag at the time
	 * of the tap, posting only publicid.
	 */
	private String addFavoriteUrl = "https://www.welletor.com/api/edit/addfavuser/";
	private String removeFavoriteUrl = "https://www.welletor.com/api/edit/remfavuser/";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.abstract_list_activity);
		
		if (getIntent() != null && getIntent().getExtras() != null) {
			username = getIntent().getStringExtra("username");
		}

		refreshLayout = (SwipyRefreshLayout) findViewById(R.id.swipeRefreshLayoutAbstractActivity);
		recyclerView = (RecyclerView) findViewById(R.id.recyclerViewAbstractActivity);

		Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar1);
        setSupportActionBar(toolbar);

        // setSupportActionBar was called just above, so an action bar exists here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(username+"'s Followers");
		
		adapter = new UserAdapter(this);
		recyclerView.setAdapter(adapter);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));

		// A TOP pull empties the list so the next request starts at offset 0. A BOTTOM pull keeps
		// the loaded users, so the request starts at the current size and the result is appended.
		refreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh(SwipyRefreshLayoutDirection direction) {
				if (isLoading) {
					return;
				}

				isLoading = true;
				// Disabling the layout blocks further pulls until onPostExecute re-enables it on
				// every path, success or failure.
				refreshLayout.setEnabled(false);
				if (direction == SwipyRefreshLayoutDirection.TOP) {
					// The clear must happen before the task starts, because doInBackground
					// computes its offsets from adapter.users.size().
					adapter.users.clear();
					adapter.notifyDataSetChanged();
				}

				new LoadUsersTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});

		// The first load runs 300 ms after onCreate. setRefreshing(true) shows the spinner because
		// no pull gesture started it, and the isLoading check skips the load if a pull already
		// began one.
		refreshLayout.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (!isLoading) {
					isLoading = true;
					refreshLayout.setRefreshing(true);
					refreshLayout.setEnabled(false);
					new LoadUsersTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
		}, 300);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow simply finishes this activity.
            case android.R.id.home:
                finish();
                return true;
        }
        
        return super.onOptionsItemSelected(item);
    }
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Fetches one page of followers on a pool thread and merges it into the adapter on the UI
	 * thread. doInBackground returns the raw response body, or null on any failure.
	 */
	private class LoadUsersTask extends AsyncTask<Void, Integer, String> {

		@Override
		protected void onPreExecute() {
			isLoading = true;
		}

		@Override
		protected String doInBackground(Void... params) {
			// The offsets come from the current list size. With 30 users loaded, the start is 30
			// and the end is 45; with an empty list they are 0 and 15.
			String url = String.format(Locale.US, fansUrl, username, adapter.users.size(), adapter.users.size() + 15);
			InputStream is = null;
			String result = "";
			HttpsURLConnection con = null;
			try
			{
            
			try
	        {
	            CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
	            
	            URL uri_url = new URL(url);
	            
	            // Session cookies come from the "dmdcookies" string set in shared preferences and
	            // are joined with ";" into one Cookie header. A missing set is treated as no
	            // cookies.
	            HashSet<String> cooks = 
	                    (HashSet<String>) getSharedPreferences(AppSettings.PREFS_NAME, 0).getStringSet("dmdcookies", null);
	            if (cooks==null)
	            {
	                cooks = new HashSet<String>();
	            }
	            
	            String cookies = TextUtils.join(";", cooks);
	             
	             
	            // A failure here is only logged. con then stays null, the getInputStream call
	            // below throws, and the generic catch returns null.
	            try
	            { 
	                con = (HttpsURLConnection)uri_url.openConnection(); 
	                con.setRequestProperty("Cookie",cookies); 
	            }
	            catch (Exception e)
	            { 
	                Log.e("AMS", "Error !!!: "+e.getMessage());
	            } 
	            
	            is = con.getInputStream();
	 
	        }
	        catch(UnsupportedEncodingException e)
	        {
	            // Every failure in the request logs and returns null, which onPostExecute reports
	            // with a toast.
	            Log.e("UnsupportedEncoding", (e.getMessage()!=null)?e.getMessage():"null");
	            e.printStackTrace();
	            return null;
	        }
	        catch(IllegalStateException e) 
	        {
	            Log.e("IllegalStateException", (e.getMessage()!=null)?e.getMessage():"null");
	            e.printStackTrace();
	            return null;
	        }
	        catch(IOException e)
	        {
	            Log.e("IOException", (e.getMessage()!=null)?e.getMessage():"null");
	            e.printStackTrace();
	            return null;
	        }
	        catch(Exception e)
	        {
	            Log.e("Exception", (e.getMessage()!=null)?e.getMessage():"null");
	            e.printStackTrace();
	            return null;
	        }
	         
	        try
	        {
	            // The body is decoded as ISO-8859-1, line by line, and each line is re-terminated
	            // with "\n". The second argument is the reader's buffer size in characters.
	            BufferedReader reader = new BufferedReader(new InputStreamReader(is,"iso-8859-1"), 8);
	            StringBuilder sb = new StringBuilder();
	            String line = null;
	            while ((line = reader.readLine()) != null) {
	                sb.append(line + "\n");
	            }
	            is.close();
	            result = sb.toString();
	        }
	        catch(Exception e)
	        {
	            Log.e("StringBuilding", "Error converting result "+(e.getMessage()!=null?e.getMessage():"null"));
	            return null;
	        }
			}
			finally
			{
				if (is != null) try { is.close(); } catch (IOException e) { }
				if (con != null) con.disconnect();
			}
	         
	        return result;			
		}
		@Override
		protected void onPostExecute(String jsonString) {
			// On a failed request, the list stays unchanged and only the refresh controls are
			// restored. The toast is skipped while the activity is finishing.
			if(jsonString == null)
            {
                if (FollowerUsersActivity.this != null && !FollowerUsersActivity.this.isFinishing())
                    Toast.makeText(FollowerUsersActivity.this, "Could not refresh, check your internet connection", Toast.LENGTH_SHORT).show();
                isLoading = false;
                refreshLayout.setRefreshing(false);
                refreshLayout.setEnabled(true);
                return;
            }
            
            boolean reCreate = false;
            
            // reCreate is true only when users were already present, which is the bottom-pull
            // append case. After a TOP pull the list was cleared, and on the first load it is
            // empty, so the whole list is redrawn instead.
            if (adapter.users.size()>0)
            {
                reCreate = true;
            }
            
            int count = 0;
			try {
            
                JSONObject jobj = new JSONObject(jsonString);
                
                // If max_results or users is missing, getInt or getJSONArray throws. The catch
                // below logs it and the list keeps what it had.
                int max_results = jobj.getInt("max_results");
                
                JSONArray uarray = jobj.getJSONArray("users");

				// The total is updated only when the page has entries or a positive max_results. A
				// response with an empty array and max_results 0 leaves the previous total in
				// place.
				if (uarray != null && (uarray.length() > 0 || max_results>0))
                {
                    adapter.setTotalCount(max_results);
                    
                    if (reCreate)
                    {
                        // count is the number of entries appended in this response. For example,
                        // 20 existing users plus 10 new ones give a size of 30, so the call below
                        // receives 20 and 10. Without an append, count stays 0.
                        count = uarray.length();
                    }
                    
				    for (int i=0;i<uarray.length();i++)
				    {
				        JSONObject userJson = uarray.getJSONObject(i);
				        // entries without a public id are skipped and not counted
				        if (!userJson.has("publicid")) {
				            if (reCreate) count--;
				            continue;
				        }
					    adapter.users.add(new UserProfile(userJson));
				    }
                }
            }
            catch(Exception e)
            {
                Log.e("", "LoadPanosAsyncTask:"+e.getMessage());
                e.printStackTrace();
            }

			// The flag is cleared before the adapter notification, so a pull released right after
			// this can start the next page.
			isLoading = false;
            if (reCreate)
            {
				adapter.notifyItemRangeInserted(adapter.users.size() - count, count);
            } else {
               adapter.notifyDataSetChanged();
			}

			refreshLayout.setRefreshing(false);
			refreshLayout.setEnabled(true);
			
			// This switches the pull direction from the totals. For example, with a total of 40
			// and 30 loaded, BOTH allows a bottom pull for more; after a page of 10, 40 >= 40
			// leaves only TOP. An empty result with total 0 also gives TOP.
			if (adapter.users.size() >= adapter.getTotalCount()) {
				refreshLayout.setDirection(SwipyRefreshLayoutDirection.TOP);
			} else {
				refreshLayout.setDirection(SwipyRefreshLayoutDirection.BOTH);
			}
		    }
	}

	/**
	 * The activity's tasks change users directly and then call the matching notify method, so the
	 * list is touched only on the UI thread outside doInBackground.
	 */
	private class UserAdapter extends RecyclerView.Adapter<UserViewHolder> {
		private ArrayList<UserProfile> users;
		private LayoutInflater inflater;
		/**
		 * Holds the last max_results from the server and starts at 0. It decides whether a bottom
		 * pull is still offered.
		 */
		private int totalCount;

		public UserAdapter(Context context) {
			inflater = LayoutInflater.from(context);
			users = new ArrayList<UserProfile>();
		}

		public int getTotalCount() {
			return totalCount;
		}

		public void setTotalCount(int totalCount) {
			this.totalCount = totalCount;
		}

		@Override
		public void onBindViewHolder(UserViewHolder holder, final int position) {
			// When getPubPanoCount() is positive, for example 3, the label becomes the username
			// followed by " (3)". A count of 0 shows the bare username.
			final UserProfile userprofile = users.get(position);

			String txt = userprofile.getUsername();
			Integer panos = userprofile.getPubPanoCount();

			if (panos > 0) {
				txt += " (" + panos + ")";
			}
			holder.usernameView.setText(txt);

			holder.bioView.setText(userprofile.getBio());

			// Buttons are reset to enabled and fully opaque because buttonActionListener dims and
			// disables them while a task runs. The notifyItemChanged call at the end of each task
			// rebinds the row through here.
			holder.followButton.setEnabled(true);
			holder.followButton.setAlpha(1f);
			holder.followButton.setImageResource(userprofile.isFavorite() ? R.drawable.favok : R.drawable.fav);
			// The bound position is stored as the tag, and touchListener passes it on as
			// itemPostion.
			holder.followButton.setTag(new Integer(position));
			holder.followButton.setOnTouchListener(touchListener);

			holder.upvoteButton.setEnabled(true);
			holder.upvoteButton.setAlpha(1f);

			// The filled upvote icon appears only when the stored vote is exactly 1.
			holder.upvoteButton.setImageResource(userprofile.getCurrentVote() == 1 ? R.drawable.upok : R.drawable.up);

			holder.upvoteButton.setTag(new Integer(position));
			holder.upvoteButton.setOnTouchListener(touchListener);
			
			// Picasso loads the avatar only when a ppe id is present. Otherwise the default image
			// is set explicitly, so a recycled view does not keep another user's picture.
			if(userprofile.getPpeId() != null && !userprofile.getPpeId().isEmpty())
    		{
        		String url = String.format(imageUrl, userprofile.getPublicId(), userprofile.getPpeId(), 128);
                Picasso.with(FollowerUsersActivity.this)
                    .load(url)
                    .placeholder(R.drawable.profile)
                    .into(holder.avatarView);
    		}
    		else
    		{
    		    holder.avatarView.setImageResource(R.drawable.profile);
    		}
			
			// listeners
			holder.usernameView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					itemClickListener.onItemClick(v, position);
				}
			});

			holder.bioView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					itemClickListener.onItemClick(v, position);
				}
			});

			holder.avatarView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					itemClickListener.onItemClick(v, position);
				}
			});
		}

		@Override
		public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = inflater.inflate(R.layout.user_gallery_item, parent, false);
			return new UserViewHolder(view);
		}

		@Override
		public int getItemCount() {
			return users.size();
		}
	}

	/**
	 * Caches the row views of user_gallery_item so onBindViewHolder does not look them up on every
	 * bind.
	 */
	private class UserViewHolder extends RecyclerView.ViewHolder {
		CircularImageView avatarView;
		TextView usernameView;
		TextView bioView;
		ImageButton upvoteButton;
		ImageButton followButton;

		public UserViewHolder(View view) {
			super(view);
			avatarView = (CircularImageView) view.findViewById(R.id.circularImageViewUserGalleryItem);
			usernameView = (TextView) view.findViewById(R.id.textViewUserGalleryItemUsername);
			bioView = (TextView) view.findViewById(R.id.textViewUserGalleryItemBio);
			upvoteButton = (ImageButton) view.findViewById(R.id.imageButtonUserGalleryItemUpvote);
			followButton = (ImageButton) view.findViewById(R.id.imageButtonUserGalleryItemFollow);
		}
	}

	/**
	 * Opens ProfileBrowserActivity for the tapped row, passing its username and public id as the
	 * "username" and "user_id" extras.
	 */
	private ItemClickListener itemClickListener = new ItemClickListener() {

		@Override
		public void onItemClick(View view, int position) {
			Intent intent = new Intent(FollowerUsersActivity.this, ProfileBrowserActivity.class);
			intent.putExtra("username", adapter.users.get(position).getUsername());
        	intent.putExtra("user_id", adapter.users.get(position).getPublicId());
        	startActivity(intent);
		}
	};

	/**
	 * Dims a button while it is pressed and restores it on cancel or release. Only ACTION_UP
	 * triggers the action, so a cancelled touch does nothing. Returning true on ACTION_DOWN keeps
	 * the remaining events of the gesture coming to this listener.
	 */
	private View.OnTouchListener touchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				v.setAlpha(0.5f);
				return true;
			case MotionEvent.ACTION_CANCEL:
				v.setAlpha(1f);
				return true;
			case MotionEvent.ACTION_UP:
				v.setAlpha(1f);
				// The tag is the Integer position set in onBindViewHolder.
				buttonActionListener.onButtonAction(v, v.getId(), (Integer) v.getTag());
				return true;
			default:
				return false;
			}
		}
	};

	/**
	 * Dispatches on the view id and keeps the button disabled and half transparent until the
	 * task's onPostExecute rebinds the row.
	 */
	private ButtonActionListener buttonActionListener = new ButtonActionListener() {

		@Override
		public void onButtonAction(View view, int buttonId, int itemPostion) {
			switch (view.getId()) {
			case R.id.imageButtonUserGalleryItemUpvote:
				view.setEnabled(false);
				view.setAlpha(0.5f);
				// The vote toggles between two values. A current vote of 1, or any other non-zero
				// value, sends 0; a current vote of 0 sends 1. upvote is always true here, so the
				// request uses on=u.
				new VoteTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, itemPostion, adapter.users.get(itemPostion).getPublicId(), true, adapter.users.get(itemPostion).getCurrentVote() != 0 ? 0 : 1);
				break;
			case R.id.imageButtonUserGalleryItemFollow:
				view.setEnabled(false);
				view.setAlpha(0.5f);
				// The UserProfile object itself is passed, and FollowTask reads its isFavorite
				// flag on the pool thread to pick the endpoint.
				new FollowTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, itemPostion, adapter.users.get(itemPostion));
				break;
			}
		}
	};

	private interface ItemClickListener {
		public void onItemClick(View view, int position);
	}

	private interface ButtonActionListener {
		public void onButtonAction(View view, int buttonId, int itemPostion);
	}

	/**
	 * The execute arguments must be, in order, an Integer position, a String public id, a Boolean
	 * upvote flag and an Integer vote value. The casts in doInBackground depend on that order.
	 */
	private class VoteTask extends AsyncTask<Object, Void, String> {

		Integer	position;

		String publicId;

		Boolean	upvote;

		Integer	voteValue;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(Object... params) {
            String result = null;
            
			this.position = (Integer) params[0];
			this.publicId = (String) params[1];
			this.upvote = (Boolean) params[2];
			this.voteValue = (Integer) params[3];
			HttpsURLConnection con = null;
			InputStream is = null;
            
			try
	        {
	            CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
	            
	            String dmdPublicURL = FollowerUsersActivity.this.voteUrl;
	            
	            // on is "u" when upvote is true and "p" otherwise.
	            String voteMethod = "p";
	            if (upvote)
	            	voteMethod = "u";
	            
	            // For example, a public id P with value 1 gives the body publicid=P&on=u&value=1.
	            String urlParameters = "publicid=" + publicId + "&on="+ voteMethod +"&value=" + voteValue.toString();  
	               
				con = (HttpsURLConnection) new URL(dmdPublicURL).openConnection();
				con.setRequestMethod("POST");

				// writeBytes below writes one byte per char, so this character count equals the
				// number of body bytes sent.
				con.setRequestProperty("Content-length", (String.valueOf(urlParameters.length())));
				con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				
				HashSet<String> cooks = (HashSet<String>) getSharedPreferences(AppSettings.PREFS_NAME, 0).getStringSet("dmdcookies", null);
				if (cooks == null)
					cooks = new HashSet<String>();
				String cookies = TextUtils.join(";", cooks);
				con.setRequestProperty("Cookie", cookies);

				// setDoOutput must come before getOutputStream, which otherwise refuses to open
				// the request body.
				con.setDoOutput(true);
				con.setDoInput(true);

				// Writing and closing the body sends the request. getInputStream then reads the
				// reply, and an HTTP error status there throws an IOException, which makes the
				// result null.
				DataOutputStream output = new DataOutputStream(con.getOutputStream());
				output.writeBytes(urlParameters);
				output.close();
	            
	            is = con.getInputStream();
	            
	            try
	            {
	                BufferedReader reader = new BufferedReader(new InputStreamReader(is,"iso-8859-1"), 8);
	                StringBuilder sb = new StringBuilder();
	                String line = null;
	                while ((line = reader.readLine()) != null) {
	                    sb.append(line + "\n");
	                }
	                is.close();
	                result = sb.toString();
	            }
	            catch(Exception e)
	            {
	                Log.e("StringBuilding", "Error converting result "+(e.getMessage()!=null?e.getMessage():"null"));
	                return null;
	            }
	        }
	        catch(UnsupportedEncodingException e)
	        {
	            Log.e("UnsupportedEncoding", (e.getMessage()!=null)?e.getMessage():"null");
	            e.printStackTrace();
	            return null;
	        }
	        catch(IllegalStateException e) 
	        {
	            Log.e("IllegalStateException", (e.getMessage()!=null)?e.getMessage():"null");
	            e.printStackTrace();
	            return null;
	        }
	        catch(IOException e)
	        {
	            Log.e("IOException", (e.getMessage()!=null)?e.getMessage():"null");
	            e.printStackTrace();
	            return null;
	        }
	        catch(Exception e)
	        {
	            Log.e("Exception", (e.getMessage()!=null)?e.getMessage():"null");
	            e.printStackTrace();
	            return null;
	        }
	         
	        finally
	        {
	            if (is != null) try { is.close(); } catch (IOException e) { }
	            if (con != null) con.disconnect();
	        }
	        return result;
		}

		@Override
		protected void onPostExecute(String jsonString) {
			// A reply with success true stores the new vote in the row's profile. A false or
			// absent flag gives a retry toast, and a null reply a connection toast. In every case
			// notifyItemChanged rebinds the row, re-enabling the button and drawing the icon from
			// the stored vote.
			if (jsonString != null) {
				try {
					JSONObject jobj = new JSONObject(jsonString);

					if (jobj.has("success")) {
						if (jobj.getBoolean("success")) {
							UserProfile u = adapter.users.get(position);
							if (u != null) {
								u.setCurrentVote(voteValue);
								adapter.users.set(position, u);
							}
						} else {
							Toast.makeText(FollowerUsersActivity.this, "Vote failed, please try again", Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(FollowerUsersActivity.this, "Vote failed, please try again", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				Toast.makeText(FollowerUsersActivity.this, "Could not contact server, please try again", Toast.LENGTH_SHORT).show();
			}
			adapter.notifyItemChanged(position);
		}
	}

	/**
	 * The execute arguments must be an Integer position followed by the row's UserProfile.
	 */
	private class FollowTask extends AsyncTask<Object, Void, String> {
		
		int position;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(Object... params) {
            
            String result = null;
            
			position = (Integer) params[0];
			UserProfile u = (UserProfile) params[1];
			HttpsURLConnection con = null;
			InputStream is = null;
            
			String publicId = u.getPublicId();

			// The flag is read when the request is made: a user already marked favorite is posted
			// to the remove URL, otherwise to the add URL.
			String usernameURL = u.isFavorite() ? removeFavoriteUrl : addFavoriteUrl;
            
            try
	        {
	            CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
	            
	            String dmdPublicURL = usernameURL;
	            
	            String urlParameters = "publicid=" + publicId;  
	               
				con = (HttpsURLConnection) new URL(dmdPublicURL).openConnection();
				con.setRequestMethod("POST");

				con.setRequestProperty("Content-length", (String.valueOf(urlParameters.length())));
				con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				
				HashSet<String> cooks = (HashSet<String>) getSharedPreferences(AppSettings.PREFS_NAME, 0).getStringSet("dmdcookies", null);
				if (cooks == null)
					cooks = new HashSet<String>();
				String cookies = TextUtils.join(";", cooks);
				con.setRequestProperty("Cookie", cookies);

				con.setDoOutput(true);
				con.setDoInput(true);

				DataOutputStream output = new DataOutputStream(con.getOutputStream());
				output.writeBytes(urlParameters);
				output.close();
	             
	            is = con.getInputStream();
	             
	            try
	            {
	                BufferedReader reader = new BufferedReader(new InputStreamReader(is,"iso-8859-1"), 8);
	                StringBuilder sb = new StringBuilder();
	                String line = null;
	                while ((line = reader.readLine()) != null) {
	                    sb.append(line + "\n");
	                }
	                is.close();
	                result = sb.toString();
	            }
	            catch(Exception e)
	            {
	                Log.e("StringBuilding", "Error converting result "+(e.getMessage()!=null?e.getMessage():"null"));
	                return null;
	            }
	        }
	        catch(UnsupportedEncodingException e)
	        {
	            Log.e("UnsupportedEncoding", (e.getMessage()!=null)?e.getMessage():"null");
	            e.printStackTrace();
	            return null;
	        }
	        catch(IllegalStateException e) 
	        {
	            Log.e("IllegalStateException", (e.getMessage()!=null)?e.getMessage():"null");
	            e.printStackTrace();
	            return null;
	        }
	        catch(IOException e)
	        {
	            Log.e("IOException", (e.getMessage()!=null)?e.getMessage():"null");
	            e.printStackTrace();
	            return null;
	        }
	        catch(Exception e)
	        {
	            Log.e("Exception", (e.getMessage()!=null)?e.getMessage():"null");
	            e.printStackTrace();
	            return null;
	        }
	         
	        finally
	        {
	            if (is != null) try { is.close(); } catch (IOException e) { }
	            if (con != null) con.disconnect();
	        }
	        return result;
		}

		@Override
		protected void onPostExecute(String jsonString) {
			// On success the favorite flag is flipped locally to match the server. Unlike
			// VoteTask, a failed or null reply shows no toast; the row is just rebound,
			// re-enabling the button with its old icon.
			if (jsonString != null) {
				try {
					JSONObject jobj = new JSONObject(jsonString);

					if (jobj.has("success")) {
						if (jobj.getBoolean("success")) {
							UserProfile u = adapter.users.get(position);
							if (u != null) {
								u.setFavorite(!u.isFavorite());
								adapter.users.set(position, u);
							}
						}
					} 
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} 
			adapter.notifyItemChanged(position);
		}
	}
}
