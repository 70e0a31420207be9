/*
 * Binds one drawer menu row to its data object, for several row layouts: expandable or action
 * headers, a notice, info blocks, version status, notification settings and a nested check list.
 * update() picks the layout from getLayoutType(), looks up that layout's child views the first
 * time they are needed and caches them in fields. Later binds reuse those references without
 * looking them up again. Row clicks, lock-screen switch taps and the per-layout click listeners
 * are forwarded to the registered ItemClickListener or the data object's listener. The
 * notification controls read and write shared static values in ParameterConstants, so they stay in
 * step with whatever else uses those values.
 */
package kr.co.alririo.qrpass.ui;

import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import kr.co.alririo.qrpass.R;
import kr.co.alririo.qrpass.listener.ItemClickListener;
import kr.co.alririo.qrpass.server.ParameterConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DrawerMenuViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
{
	/**
	 * Each view field is filled lazily by update(). Some fields, such as titleText and
	 * contentsText, point at different view ids depending on which layout the holder was first
	 * bound with.
	 */
	private ImageView iconImageView = null;
	private ImageView buttonImageView = null;
	private Switch switchButton = null;
	private ImageView dividerImageView = null;
	private TextView titleText = null;
	private TextView contentsText = null;
	private TextView placeText = null;
	private TextView periodText = null;
	private TextView dateText = null;
	private TextView updateButton = null;

	/**
	 * Holds the eight notification time buttons in the order time_button_01 to time_button_08.
	 * Position i matches ParameterConstants.notificationTime[i].
	 */
	private Button[] timeButtonArray = null;
	private Switch noticeSwitch = null;
	private Switch inOutSwitch = null;

	private RecyclerView checkListRecyclerView = null;
	private CheckListRecyclerViewAdapter checkListRecyclerViewAdapter = null;

	/**
	 * Receives whole-row clicks and lock-screen switch taps, together with the holder's adapter
	 * position.
	 */
	private ItemClickListener itemClickListener = null;

	public DrawerMenuViewHolder( View itemView )
	{
		super( itemView );

		// The holder handles clicks on the whole row itself and forwards them in onClick() below.
		itemView.setOnClickListener( this );
	}

	/**
	 * LAYOUT_NOTICE_CONTENTS and types above LAYOUT_CHECK_LIST_CONTENTS bind nothing here. Only
	 * the enabled state at the end of this method applies to them.
	 */
	public void update( DrawerMenuObject drawerMenuObject )
	{
		// Cached views are never looked up again once set. A holder must therefore be rebound only
		// with the same layout type, or the fields would still point at the first layout's views.
		int layoutType = drawerMenuObject.getLayoutType();

		switch( layoutType )
		{
			// header rows
			case DrawerMenuRecyclerViewAdapter.LAYOUT_HEADER_NORMAL:
			{
				// Every header type shares the same icon, title and button view ids and differs
				// only in the images and text it sets.
				int headerType = drawerMenuObject.getHeaderType();

				// Header types outside TYPE_HEADER_NOTICE to TYPE_HEADER_LOCKSCREEN leave the
				// previous icon, title and button unchanged.
				switch( headerType )
				{
				case DrawerMenuRecyclerViewAdapter.TYPE_HEADER_NOTICE:
					
					// Header rows hide the switch only if an earlier TYPE_HEADER_LOCKSCREEN bind
					// looked it up. Otherwise switchButton is still null and there is nothing to
					// hide.
					if( iconImageView == null )
					{
						iconImageView = itemView.findViewById( R.id.drawer_menu_header_icon );
					}
					if( titleText == null )
					{
						titleText = itemView.findViewById( R.id.drawer_menu_header_title );
					}
					if( buttonImageView == null )
					{
						buttonImageView = itemView.findViewById( R.id.drawer_menu_header_button );
					}

					if( switchButton != null )
					{
						switchButton.setVisibility( View.GONE );
					}
					
					// The icon is always set, but the button image for this type is set only if
					// the lookup above found a view.
					iconImageView.setBackgroundResource( R.drawable.icon_noice );
					if( buttonImageView != null )
					{
						// The selected flag picks the close image when true and the open image
						// when false, so the button shows whether the section is expanded.
						if( drawerMenuObject.getSelected() == true )
						{
							buttonImageView.setBackgroundResource( R.drawable.btn_close );
						}
						else
						{
							buttonImageView.setBackgroundResource( R.drawable.btn_open );
						}
					}
					titleText.setText( "꼭 알아두세요" );
					break;

				case DrawerMenuRecyclerViewAdapter.TYPE_HEADER_INFO:

					if( iconImageView == null )
					{
						iconImageView = itemView.findViewById( R.id.drawer_menu_header_icon );
					}
					if( titleText == null )
					{
						titleText = itemView.findViewById( R.id.drawer_menu_header_title );
					}
					if( buttonImageView == null )
					{
						buttonImageView = itemView.findViewById( R.id.drawer_menu_header_button );
					}

					if( switchButton != null )
					{
						switchButton.setVisibility( View.GONE );
					}
					
					iconImageView.setBackgroundResource( R.drawable.icon_location );
					if( buttonImageView != null )
					{
						if( drawerMenuObject.getSelected() == true )
						{
							buttonImageView.setBackgroundResource( R.drawable.btn_close );
						}
						else
						{
							buttonImageView.setBackgroundResource( R.drawable.btn_open );
						}
					}
					titleText.setText( "이용장소" );
					break;

				case DrawerMenuRecyclerViewAdapter.TYPE_HEADER_PASS:
					
					if( iconImageView == null )
					{
						iconImageView = itemView.findViewById( R.id.drawer_menu_header_icon );
					}
					if( titleText == null )
					{
						titleText = itemView.findViewById( R.id.drawer_menu_header_title );
					}
					if( buttonImageView == null )
					{
						buttonImageView = itemView.findViewById( R.id.drawer_menu_header_button );
					}
					
					if( switchButton != null )
					{
						switchButton.setVisibility( View.GONE );
					}
					
					iconImageView.setBackgroundResource( R.drawable.icon_mini );
					// Unlike the expandable headers, this sets the button image without a null
					// check, so the layout must contain drawer_menu_header_button.
					buttonImageView.setBackgroundResource( R.drawable.btn_new_page );
					titleText.setText( "미니 출입증 모드" );
					break;
					
				case DrawerMenuRecyclerViewAdapter.TYPE_HEADER_EXIT:
					
					if( iconImageView == null )
					{
						iconImageView = itemView.findViewById( R.id.drawer_menu_header_icon );
					}
					if( titleText == null )
					{
						titleText = itemView.findViewById( R.id.drawer_menu_header_title );
					}
					// This type never looks the button up. If an earlier bind cached it, passing 0
					// removes its background so no open or close image remains from that bind.
					if( buttonImageView != null )
					{
						buttonImageView.setBackgroundResource( 0 );
					}
					
					if( switchButton != null )
					{
						switchButton.setVisibility( View.GONE );
					}
					
					iconImageView.setBackgroundResource( R.drawable.icon_finish );
					titleText.setText( "근무증 종료" );
					break;
					
				case DrawerMenuRecyclerViewAdapter.TYPE_HEADER_VERSION:
					
					if( iconImageView == null )
					{
						iconImageView = itemView.findViewById( R.id.drawer_menu_header_icon );
					}
					if( titleText == null )
					{
						titleText = itemView.findViewById( R.id.drawer_menu_header_title );
					}
					if( buttonImageView == null )
					{
						buttonImageView = itemView.findViewById( R.id.drawer_menu_header_button );
					}
					
					if( switchButton != null )
					{
						switchButton.setVisibility( View.GONE );

					}
					
					iconImageView.setBackgroundResource( R.drawable.icon_setting );
					
					if( buttonImageView != null )
					{
						if( drawerMenuObject.getSelected() == true )
						{
							buttonImageView.setBackgroundResource( R.drawable.btn_close );
						}
						else
						{
							buttonImageView.setBackgroundResource( R.drawable.btn_open );
						}
					}
					// The data object's title carries the version string here. For example, a
					// title of "2.1" shows the prefix followed by "2.1".
					titleText.setText( "버전 정보 v." + drawerMenuObject.getTitle() );
					break;
					
				case DrawerMenuRecyclerViewAdapter.TYPE_HEADER_SHORTCUT:
					
					if( iconImageView == null )
					{
						iconImageView = itemView.findViewById( R.id.drawer_menu_header_icon );
					}
					if( titleText == null )
					{
						titleText = itemView.findViewById( R.id.drawer_menu_header_title );
					}
					if( buttonImageView == null )
					{
						buttonImageView = itemView.findViewById( R.id.drawer_menu_header_button );
					}
					
					if( switchButton != null )
					{
						switchButton.setVisibility( View.GONE );
					}
					
					iconImageView.setBackgroundResource( R.drawable.icon_bookmark );
					buttonImageView.setBackgroundResource( R.drawable.btn_new_page );
					titleText.setText( "홈 화면에 바로가기 만들기" );
					break;
					
				case DrawerMenuRecyclerViewAdapter.TYPE_HEADER_LOGOUT:
					
					if( iconImageView == null )
					{
						iconImageView = itemView.findViewById( R.id.drawer_menu_header_icon );
					}
					if( titleText == null )
					{
						titleText = itemView.findViewById( R.id.drawer_menu_header_title );
					}
					if( buttonImageView != null )
					{
						buttonImageView.setBackgroundResource( 0 );
					}

					if( switchButton != null )
					{
						switchButton.setVisibility( View.GONE );
					}
					
					iconImageView.setBackgroundResource( R.drawable.icon_logout );
					titleText.setText( "근무증 로그아웃" );
					break;
					
				case DrawerMenuRecyclerViewAdapter.TYPE_HEADER_MODIFY:
					
					if( iconImageView == null )
					{
						iconImageView = itemView.findViewById( R.id.drawer_menu_header_icon );
					}
					if( titleText == null )
					{
						titleText = itemView.findViewById( R.id.drawer_menu_header_title );
					}
					if( buttonImageView != null )
					{
						buttonImageView.setBackgroundResource( 0 );
					}
					
					if( switchButton != null )
					{
						switchButton.setVisibility( View.GONE );
					}
					
					iconImageView.setBackgroundResource( R.drawable.icon_modify );
					titleText.setText( "In/Out 수정 요청" );
					break;

				case DrawerMenuRecyclerViewAdapter.TYPE_HEADER_NOTIFICATION:
					
					if( iconImageView == null )
					{
						iconImageView = itemView.findViewById( R.id.drawer_menu_header_icon );
					}
					if( titleText == null )
					{
						titleText = itemView.findViewById( R.id.drawer_menu_header_title );
					}
					if( buttonImageView == null )
					{
						buttonImageView = itemView.findViewById( R.id.drawer_menu_header_button );
					}
					
					if( switchButton != null )
					{
						switchButton.setVisibility( View.GONE );
					}
					
					iconImageView.setBackgroundResource( R.drawable.icon_alarm );
					if( buttonImageView != null )
					{
						if( drawerMenuObject.getSelected() == true )
						{
							buttonImageView.setBackgroundResource( R.drawable.btn_close );
						}
						else
						{
							buttonImageView.setBackgroundResource( R.drawable.btn_open );
						}
					}
					titleText.setText( "알림설정" );
					break;

				case DrawerMenuRecyclerViewAdapter.TYPE_HEADER_NOTICE_DIALOG:
					
					if( iconImageView == null )
					{
						iconImageView = itemView.findViewById( R.id.drawer_menu_header_icon );
					}
					if( titleText == null )
					{
						titleText = itemView.findViewById( R.id.drawer_menu_header_title );
					}
					if( buttonImageView != null )
					{
						buttonImageView.setBackgroundResource( 0 );
					}
					
					if( switchButton != null )
					{
						switchButton.setVisibility( View.GONE );
					}
					
					iconImageView.setBackgroundResource( R.drawable.icon_register );
					titleText.setText( "공지사항" );
					break;
					
				case DrawerMenuRecyclerViewAdapter.TYPE_HEADER_CHECK_LIST:
					
					if( iconImageView == null )
					{
						iconImageView = itemView.findViewById( R.id.drawer_menu_header_icon );
					}
					if( titleText == null )
					{
						titleText = itemView.findViewById( R.id.drawer_menu_header_title );
					}
					if( buttonImageView == null )
					{
						buttonImageView = itemView.findViewById( R.id.drawer_menu_header_button );
					}
					
					if( switchButton != null )
					{
						switchButton.setVisibility( View.GONE );
					}
					
					iconImageView.setBackgroundResource( R.drawable.icon_week );
					if( buttonImageView != null )
					{
						if( drawerMenuObject.getSelected() == true )
						{
							buttonImageView.setBackgroundResource( R.drawable.btn_close );
						}
						else
						{
							buttonImageView.setBackgroundResource( R.drawable.btn_open );
						}
					}
					titleText.setText( "In/Out 주간 현황" );
					break;

				case DrawerMenuRecyclerViewAdapter.TYPE_HEADER_LOCKSCREEN:
					
					if( iconImageView == null )
					{
						iconImageView = itemView.findViewById( R.id.drawer_menu_header_icon );
					}
					if( titleText == null )
					{
						titleText = itemView.findViewById( R.id.drawer_menu_header_title );
					}
					if( buttonImageView != null )
					{
						buttonImageView.setBackgroundResource( 0 );
					}
					
					iconImageView.setBackgroundResource( R.drawable.icon_bookmark );
					
					// The switch is looked up and given its listener only once per holder. Later
					// lock-screen binds just show it and set its state.
					if( switchButton == null )
					{
						switchButton = itemView.findViewById( R.id.drawer_menu_header_switch );
						// An OnClickListener rather than a checked-change listener is used. Only a
						// user tap reaches itemClickListener, and the setChecked() call during
						// binding does not.
						switchButton.setOnClickListener( new View.OnClickListener()
						{
							@Override
							public void onClick( View v )
							{
								if( itemClickListener != null )
								{
									itemClickListener.onClick( itemView, getAdapterPosition() );
								}
							}
						} );
						switchButton.setVisibility( View.VISIBLE );
					}
					
					if( switchButton != null )
					{
						switchButton.setVisibility( View.VISIBLE );
						// The switch state mirrors the data object's selected flag on every bind.
						switchButton.setChecked( drawerMenuObject.getSelected() );
					}

					titleText.setText( "잠금화면에 근무증 표시" );
					break;
				}
			}
			break;

			// notice row
			case DrawerMenuRecyclerViewAdapter.LAYOUT_HEADER_NOTICE:
			{
				// The notice layout uses its own ids, so titleText, contentsText and dateText hold
				// the notice views for this holder.
				if( titleText == null )
				{
					titleText = itemView.findViewById( R.id.drawer_menu_header_notice_title );
				}
				if( contentsText == null )
				{
					contentsText = itemView.findViewById( R.id.drawer_menu_header_notice_text );
				}
				if( dateText == null )
				{
					dateText = itemView.findViewById( R.id.drawer_menu_header_notice_date );
				}
				
				titleText.setText( drawerMenuObject.getTitle() );
				contentsText.setText( drawerMenuObject.getContents() );
				dateText.setText( drawerMenuObject.getDate() );
			}
			break;

			// info contents row
			case DrawerMenuRecyclerViewAdapter.LAYOUT_INFO_CONTENTS:
			{
				if( dividerImageView == null )
				{
					dividerImageView = itemView.findViewById( R.id.drawer_menu_info_contents_divider );
				}
				if( titleText == null )
				{
					// In this layout contentsText shows the policy time and dateText shows the
					// policy etc. field, not a date or body text.
					titleText = itemView.findViewById( R.id.drawer_menu_info_contents_policy_title );
				}
				if( contentsText == null )
				{
					contentsText = itemView.findViewById( R.id.drawer_menu_info_contents_policy_time );
				}
				if( placeText == null )
				{
					placeText = itemView.findViewById( R.id.drawer_menu_info_contents_policy_place );
				}
				if( periodText == null )
				{
					periodText = itemView.findViewById( R.id.drawer_menu_info_contents_period );
				}
				if( dateText == null )
				{
					dateText = itemView.findViewById( R.id.drawer_menu_info_contents_policy_etc );
				}
				
				// The divider is hidden with GONE rather than INVISIBLE, so it takes no space when
				// getDivider() is false.
				if( drawerMenuObject.getDivider() == true )
				{
					dividerImageView.setVisibility( View.VISIBLE );
				}
				else
				{
					dividerImageView.setVisibility( View.GONE );
				}
				
				titleText.setText( drawerMenuObject.getTitle() );
				contentsText.setText( drawerMenuObject.getContents() );
				placeText.setText( drawerMenuObject.getPlace() );
				periodText.setText( drawerMenuObject.getPeriod() );
				dateText.setText( drawerMenuObject.getDate() );
			}
			break;

			// info top row
			case DrawerMenuRecyclerViewAdapter.LAYOUT_INFO_TOP:
			{
				if( contentsText == null )
				{
					contentsText = itemView.findViewById( R.id.drawer_menu_info_top_policy_text );
				}
				if( dividerImageView == null )
				{
					dividerImageView = itemView.findViewById( R.id.drawer_menu_info_top_divider );
				}
				
				contentsText.setText( drawerMenuObject.getContents() );
				if( drawerMenuObject.getDivider() == true )
				{
					dividerImageView.setVisibility( View.VISIBLE );
				}
				else
				{
					dividerImageView.setVisibility( View.GONE );
				}
			}
			break;

			// version row
			case DrawerMenuRecyclerViewAdapter.LAYOUT_VERSION_CONTENTS:
			{
				if( titleText == null )
				{
					titleText = itemView.findViewById( R.id.sub_cversion );
				}
				if( contentsText == null )
				{
					contentsText = itemView.findViewById( R.id.sub_nversion );
				}
				if( updateButton == null )
				{
					updateButton = itemView.findViewById( R.id.update_button );
				}

				titleText.setText( "현재 버전 v." + drawerMenuObject.getTitle() );
				contentsText.setText( "최신 버전 v." + drawerMenuObject.getContents() );

				// getTitle() holds the current version and getContents() the latest version,
				// compared as exact strings. getTitle() must not be null here. "1.2" and "1.2.0"
				// count as different and show the update button.
				if( drawerMenuObject.getTitle().equals( drawerMenuObject.getContents() ) == true )
				{
					updateButton.setBackgroundResource( 0 );
					updateButton.setText( "현재 최신 버전입니다." );
					updateButton.setTextColor( Color.parseColor( "#303030" ) );
					// Clearing the listener stops a recycled up-to-date row from still triggering
					// an earlier bind's update action.
					updateButton.setOnClickListener( null );
				}
				else
				{
					updateButton.setBackgroundResource( R.drawable.round_update_button );
					updateButton.setText( "최신 버전 업데이트" );
					updateButton.setTextColor( Color.parseColor( "#ffffff" ) );
					// The update action is supplied by the data object. This holder only wires it
					// to the button.
					updateButton.setOnClickListener( drawerMenuObject.getOnClickListener() );
				}
			}
			break;

			// notification settings row
			case DrawerMenuRecyclerViewAdapter.LAYOUT_NOTIFICATION_CONTENTS:
			{
				// This listener is captured by the button and switch listeners created below.
				// Because those are created only once, later binds' listeners are not used by
				// them.
				final View.OnClickListener listener = drawerMenuObject.getOnClickListener();

				if( timeButtonArray == null )
				{
					// The array is built and given click listeners only on the first bind of this
					// layout, so the buttons are never wired twice.
					timeButtonArray = new Button[8];

					timeButtonArray[0] = itemView.findViewById( R.id.time_button_01 );
					timeButtonArray[1] = itemView.findViewById( R.id.time_button_02 );
					timeButtonArray[2] = itemView.findViewById( R.id.time_button_03 );
					timeButtonArray[3] = itemView.findViewById( R.id.time_button_04 );
					timeButtonArray[4] = itemView.findViewById( R.id.time_button_05 );
					timeButtonArray[5] = itemView.findViewById( R.id.time_button_06 );
					timeButtonArray[6] = itemView.findViewById( R.id.time_button_07 );
					timeButtonArray[7] = itemView.findViewById( R.id.time_button_08 );
					
					int i = 0;
					int length = timeButtonArray.length;

					while( i < length )
					{
						// A final copy of i is needed because the anonymous listener captures it.
						// Each button then selects its own index.
						final int index = i;

						timeButtonArray[i].setOnClickListener( new View.OnClickListener()
						{
							@Override
							public void onClick( View v )
							{
								// Selection runs before the outer listener, so
								// ParameterConstants.notificationBefore already holds the new
								// value when the listener is called.
								setNotificationTimeButtonSelected( index );

								if( listener != null )
								{
									listener.onClick( v );
								}
							}
						} );
						
						i++;
					}
				}

				if( noticeSwitch == null )
				{

					noticeSwitch = itemView.findViewById( R.id.notification_switch );
					// The switch is set from the stored value before its listener is attached, so
					// this initial setChecked() neither writes back nor calls the listener.
					noticeSwitch.setChecked( ParameterConstants.notificationSwitchValue );
					noticeSwitch.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()
					{
						@Override
						public void onCheckedChanged( CompoundButton buttonView, boolean isChecked )
						{
							// The shared static value is updated before the listener runs, so the
							// listener can read the new state from ParameterConstants.
							ParameterConstants.notificationSwitchValue = isChecked;
							if( listener != null )
							{
								listener.onClick( noticeSwitch );
							}
						}
					} );
				}

				if( inOutSwitch == null )
				{
					inOutSwitch = itemView.findViewById( R.id.in_out_switch );
					inOutSwitch.setChecked( ParameterConstants.inOutSwitchValue );
					// The time buttons must exist before this call, which is why the array is
					// built above. Their enabled state starts out following the stored in/out
					// value.
					setNotificationTimeButtonEnable( ParameterConstants.inOutSwitchValue );

					inOutSwitch.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()
					{
						@Override
						public void onCheckedChanged( CompoundButton buttonView, boolean isChecked )
						{
							ParameterConstants.inOutSwitchValue = isChecked;
							// Turning the switch off greys out every time button. Turning it on
							// re-enables them and restores the stored selection.
							setNotificationTimeButtonEnable( isChecked );

							if( listener != null )
							{
								listener.onClick( inOutSwitch );
							}
						}
					} );
				}
			}
			break;

			// check list row
			case DrawerMenuRecyclerViewAdapter.LAYOUT_CHECK_LIST_CONTENTS:
			{
				if( checkListRecyclerViewAdapter == null )
				{
					// The adapter, layout manager and touch handling are set up only once. Later
					// binds only replace the list contents.
					checkListRecyclerViewAdapter = new CheckListRecyclerViewAdapter();

					checkListRecyclerView = itemView.findViewById( R.id.check_list_recycler_view );
					LinearLayoutManager layoutManager = new LinearLayoutManager( itemView.getContext() );
					checkListRecyclerView.setLayoutManager( layoutManager );
					checkListRecyclerView.setOnTouchListener( new View.OnTouchListener() 
					{
					    @Override
					    public boolean onTouch( View v, MotionEvent event ) 
					    {
					        // Asking the parent not to intercept lets the nested list scroll
					        // inside the outer drawer list instead of the outer list taking the
					        // gesture.
					        v.getParent().requestDisallowInterceptTouchEvent( true );
					        // Returning false leaves the event unconsumed, so the nested
					        // RecyclerView still handles its own scrolling and clicks.
					        return false;
					    }
					});
					checkListRecyclerView.setAdapter( checkListRecyclerViewAdapter );
				}

				if( checkListRecyclerViewAdapter != null )
				{
					// Clearing comes first, so if parsing fails the list is left empty rather than
					// showing the previous row's items.
					checkListRecyclerViewAdapter.clear();

					try 
					{
						// getContents() must be a JSON object with a "checkList" array, for
						// example {"checkList":[...]}. Malformed text or a missing key throws
						// JSONException, which is printed and otherwise ignored.
						JSONObject jsonData = new JSONObject( drawerMenuObject.getContents() );
						JSONArray jsonArray = jsonData.getJSONArray( "checkList" );
						checkListRecyclerViewAdapter.setJsonData( jsonArray );
					} 
					catch( JSONException e ) 
					{
						e.printStackTrace();
					}
				}
			}
			break;
		}
		// This runs for every layout type. A disabled item view does not deliver clicks to
		// onClick(), so getTouchEnable() controls whether the row responds.
		itemView.setEnabled( drawerMenuObject.getTouchEnable() );
	}

	/**
	 * Does nothing until the notification layout has built timeButtonArray. When enabling, it
	 * resets every button to full opacity and dark text, then re-selects the button whose
	 * notificationTime value equals notificationBefore. If no value matches, no button is shown as
	 * selected.
	 */
	private void setNotificationTimeButtonEnable( boolean enable )
	{
		if( timeButtonArray != null )
		{
			if( enable == true )
			{
				int i = 0;
				int length = timeButtonArray.length;

				while( i < length )
				{
					timeButtonArray[i].setEnabled( true );
					timeButtonArray[i].setAlpha( 1.0f );
					timeButtonArray[i].setTextColor( Color.parseColor( "#303030" ) );
					i++;
				}

				i = 0;
				// The search runs over notificationTime, not the button array. A match is used as
				// a button index, so it must fall within 0 to 7.
				length = ParameterConstants.notificationTime.length;

				while( i < length )
				{
					// The loop stops at the first match, so a duplicate value in notificationTime
					// selects the lowest index.
					if( ParameterConstants.notificationTime[i] == ParameterConstants.notificationBefore )
					{
						setNotificationTimeButtonSelected( i );
						break;
					}
					i++;
				}
			}
			else
			{
				int i = 0;
				int length = timeButtonArray.length;
				while( i < length )
				{
					timeButtonArray[i].setEnabled( false );
					timeButtonArray[i].setAlpha( 0.5f );
					// Every button is disabled at half opacity with white text. The selected look
					// is lost until enabling restores it from notificationBefore.
					timeButtonArray[i].setTextColor( Color.parseColor( "#ffffff" ) );
					i++;
				}
			}
		}
	}

	/**
	 * A selected button is shown as disabled with white text, which also stops it being clicked
	 * again. Selecting index 2 first re-enables any other disabled button with dark text, stores
	 * notificationTime[2] in notificationBefore, then disables button 2. The index must be valid
	 * for both arrays.
	 */
	private void setNotificationTimeButtonSelected( int index )
	{
		if( timeButtonArray != null )
		{
			int i = 0;
			int length = timeButtonArray.length;

			while( i < length )
			{
				// Only the enabled flag and text colour are reset here, not alpha. This relies on
				// the buttons already being at full opacity when a selection is made.
				if( timeButtonArray[i].isEnabled() == false )
				{
					timeButtonArray[i].setEnabled( true );
					timeButtonArray[i].setTextColor( Color.parseColor( "#303030" ) );
				}
				i++;
			}

			// The chosen time is stored in shared static state before the buttons change, so any
			// reader sees the value that matches the selected button.
			ParameterConstants.notificationBefore = ParameterConstants.notificationTime[index];

			timeButtonArray[index].setEnabled( false );
			timeButtonArray[index].setTextColor( Color.parseColor( "#ffffff" ) );
		}
	}

	/**
	 * Set this before the user can interact. Clicks that arrive while it is null are dropped.
	 */
	public void setItemClickListener( ItemClickListener itemClickListener )
	{
		this.itemClickListener = itemClickListener;
	}

	@Override
	public void onClick( View v )
	{
		if( itemClickListener != null )
		{
			// getAdapterPosition() can return RecyclerView.NO_POSITION (-1) while the item is
			// being removed or the adapter has pending updates, so the listener must allow for
			// that value.
			itemClickListener.onClick( v, getAdapterPosition() );
		}
	}
}
