/*
 * Runs the shift-handover dialog. It shows the current duty number, the signed-in account, the
 * shift start time, the cash taken and the handover time, then has the operator pick the next user
 * and enter that user's password. One static instance is kept, and it is sized from the main
 * frame's root size on a 1024x768 base. When the window opens, a worker thread loads the eligible
 * users and the duty cash total, then fills the widgets on the event thread. Pressing OK sends
 * changeShifts to a worker thread, and the reply either closes the dialog with information events
 * or shows an error.
 */
package com.brasavo.carpark.gui.login;

import com.brasavo.carpark.UserSession;
import com.brasavo.carpark.dto.CarparkRolePermission;
import com.brasavo.carpark.dto.CarparkUser;
import com.brasavo.carpark.event.app.InformationEvent;
import com.brasavo.carpark.gui.ComboBoxEntry;
import com.brasavo.carpark.gui.GuiLog;
import com.brasavo.carpark.gui.MacDialog;
import com.brasavo.carpark.gui.SwingUtil;
import com.brasavo.carpark.gui.XYConstraints;
import com.brasavo.carpark.gui.XYLayout;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.SearchParam;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

/**
 * 交接班对话框
 */
public class ChangeShiftsDialog extends MacDialog implements ActionListener,WindowListener{
	private static final long serialVersionUID = 1808645146436207931L;
	/**
	 * 当前ChangeShiftsDialog对象实例
	 */
	private static ChangeShiftsDialog instance;
	
	/**
	 * err1 does double duty: it starts as a green instruction line and is recoloured red and
	 * rewritten whenever validation or the handover fails.
	 */
	private JLabel dutyNoTitleLabel, dutyNoLabel,
	               loginAccountTitleLabel, loginAccountLabel,startTimeTitleLabel,
	               startTimeLabel, dutyCashTitleLabel, dutyCashLabel,
	               shiftTimeTitleLabel, shiftTimeLabel, err1,
	               userCodeLabel, passwordLabel;
	
	/**  用户列表*/ 
	private JComboBox<ComboBoxEntry<String>> userBox;
	
	/** 密码输入框*/
	private JPasswordField passwordField;
	/** 交接班按钮*/ 
	private JButton okButton;
	
	/** 主界面*/
    private CarparkMainFrame mainFrame;

    /**  当前日期*/
	private Date shiftDate;

	
	/**
	 * 显示交接班对话框,已显示时置于前端
	 */
	public static void showDialog(CarparkMainFrame frame){
		// A visible dialog is only brought to the front; an instance that exists but is not
		// visible is replaced by a newly built one.
		if(instance!=null&&instance.isVisible()){
			instance.toFront();
			return;
		}
		instance=new ChangeShiftsDialog(frame);
        // Sizes scale from the 1024x768 base with double arithmetic, then round; e.g. a 1280x1024
        // root gives 1280*500/1024=625 wide and 1024*400/768=533.33, so 533 high.
        int width=(int)Math.round(frame.getRootSize().getWidth()*500/1024);
        int height=(int)Math.round(frame.getRootSize().getHeight()*400/768);
		instance.init(new Dimension(width,height),frame);
		instance.setVisible(true);
	}
	
	/**
	 * 对话框显示时将其关闭
	 */
    public static void colseIfShow(){
    	// Only a visible dialog is disposed and forgotten; otherwise the static reference is left
    	// as it is.
    	if(instance!=null&&instance.isVisible()){
    		instance.dispose();
    		instance=null;
			return;
		}
    }
	
	public ChangeShiftsDialog(CarparkMainFrame mainFrame) {
		super(mainFrame, null, false);
		this.mainFrame=mainFrame;
	}

	@Override
	public int getTitileBarHeight()
	{
        Dimension screenSize=mainFrame.getRootSize();
		// Title bar height is a fixed fraction of the root height; a 768 root gives 31.57, rounded
		// to 32.
		int titileBarHeight=(int)Math.round(0.04111111111111111*screenSize.height);
		return titileBarHeight;
	}
	
	@Override
	protected void init0(JPanel body,Dimension panelSize,Component parentComponent) {
		        
		body.setLayout(new XYLayout());
		setTitleInfo("交接班");
				
        // At a 1024x768 root these margins come out at exactly 15, 15 and 5 pixels, and they scale
        // with the root size.
        int marginLeft=(int)Math.round(mainFrame.getRootSize().getWidth()*15/1024);
        int marginTopFirst=(int)Math.round(mainFrame.getRootSize().getHeight()*15/768);
        int marginTop=(int)Math.round(mainFrame.getRootSize().getHeight()*5/768);
		
		ApplicationService appService=(ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
		// The session may be null; each label fill below checks this, so missing data leaves the
		// label blank rather than failing.
		UserSession session=appService.getUserSession();
		
        int fontSize=(int)Math.round(mainFrame.getRootSize().getHeight()*13/768);
        Font font=new Font(SwingUtil.getFontFamily(SwingUtil.DEFAULT_FONT_NAME), Font.PLAIN, fontSize);
        
		dutyNoTitleLabel=new JLabel("当前班次号: ");
		dutyNoTitleLabel.setFont(font);
		dutyNoLabel=new JLabel();
		dutyNoLabel.setFont(font);
		if(session!=null&&session.getDutyNumber()!=null){
			dutyNoLabel.setText(session.getDutyNumber().getDuty_no());
		}
		loginAccountTitleLabel=new JLabel("当前登入账号: ");
		loginAccountTitleLabel.setFont(font);
		loginAccountLabel=new JLabel();
		loginAccountLabel.setFont(font);
		if(session!=null&&session.getUser()!=null){
			loginAccountLabel.setText(session.getUser().getUser_code()+"【"+session.getUser().getUser_name()+"】");
		}
		startTimeTitleLabel=new JLabel("上班时间: ");
		startTimeTitleLabel.setFont(font);
		// One formatter serves both the start time and the handover time, so the two texts share a
		// layout.
		SimpleDateFormat df=new SimpleDateFormat("yyyy年MM月dd日 HH时mm分ss秒");
		startTimeLabel=new JLabel();
		startTimeLabel.setFont(font);
		if(session!=null&&session.getDutyNumber()!=null){
			startTimeLabel.setText(df.format(session.getDutyNumber().getStart_time()));
		}
		
		int fontSize1=(int)Math.round(mainFrame.getRootSize().getHeight()*20/768);
        Font font1=new Font(SwingUtil.getFontFamily(SwingUtil.DEFAULT_FONT_NAME), Font.BOLD, fontSize1);
		dutyCashTitleLabel=new JLabel("当前班次已收现金: ");
		dutyCashTitleLabel.setFont(font);
		dutyCashLabel=new JLabel();
		dutyCashLabel.setFont(font1);
		dutyCashLabel.setForeground(Color.decode("#FC8E22"));
		// The main frame's cash text only fills the label at first; windowOpened overwrites it
		// with a freshly queried total.
		if(mainFrame.getDutyMoneyLabel()!=null){
			dutyCashLabel.setText(mainFrame.getDutyMoneyLabel().getText());
		}
		
		// shiftDate is taken once here and reused for the cash query and for changeShifts, so both
		// refer to the same moment shown in shiftTimeLabel.
		shiftDate=ServiceUtil.getNow();
		shiftTimeTitleLabel=new JLabel("交班时间: ");
		shiftTimeTitleLabel.setFont(font);
		shiftTimeLabel=new JLabel(df.format(shiftDate));
		shiftTimeLabel.setFont(font);
		
		err1=new JLabel("请选择下一班次的用户并输入其登录密码。");
		err1.setForeground(Color.decode("#006c36"));
		err1.setFont(font);
		
		userCodeLabel=new JLabel("交班登录账号:");
		userCodeLabel.setForeground(Color.decode("#002254"));
		userCodeLabel.setFont(font);
		userBox=new JComboBox<ComboBoxEntry<String>>();
		userBox.setFont(font);
		
		passwordLabel=new JLabel("交班登录密码:");
		passwordLabel.setFont(font);
		passwordLabel.setForeground(Color.decode("#002254"));
		passwordField=new JPasswordField();
		passwordField.setFont(font);
		
		okButton= new JButton();
		okButton.setText("确 定");
		okButton.setCursor(new Cursor(java.awt.Cursor.HAND_CURSOR));
		// The action command strings are what actionPerformed dispatches on.
		okButton.setActionCommand("ok");
		okButton.addActionListener(this);
		okButton.setFont(font);
		
		JButton cancelButton = new JButton();
		cancelButton.setText("取 消");
		cancelButton.setActionCommand("cancel");
		cancelButton.addActionListener(this);
		cancelButton.setFont(font);
		
        // Rows stack downward: each row's y is the previous y plus its height plus marginTop, and
        // the value column starts labelWidth+gap to the right of the margin.
        int x=0,y=0,w=0, h=0;
        int marginRight=marginLeft;
        int labelWidth=(int)Math.round(mainFrame.getRootSize().getWidth()*127/1024);
        int rowHeight=(int)Math.round(mainFrame.getRootSize().getHeight()*28/768);
        int inputRowHeight=(int)Math.round(mainFrame.getRootSize().getHeight()*30/768);
        int gap=(int)Math.round(mainFrame.getRootSize().getWidth()*3/1024);
        
        //第1行 +++++++++++++++
        x=marginLeft;
        y+=marginTopFirst;
        w=labelWidth;
        h=rowHeight;
        //第1行左侧  标签
        body.add(dutyNoTitleLabel,new XYConstraints(x, y, w, h));
        
        //第1行右侧  内容
        x=x+w+gap;
        // fieldWidth is computed once on the first row and reused by every later row; e.g. a
        // 500-wide panel at a 1024 root gives x=15+127+3=145 and fieldWidth=500-145-15=340.
        int fieldWidth=panelSize.width-x-marginRight;
        w=fieldWidth;
        body.add(dutyNoLabel,new XYConstraints(x, y, w, h));
        
        
        //第2行 +++++++++++++++
        x=marginLeft;
        y=y+h+marginTop;
        w=labelWidth;
        h=rowHeight;
        //第2行左侧  标签
        body.add(loginAccountTitleLabel,new XYConstraints(x, y, w, h));
        
        //第2行右侧  内容
        x=x+w+gap;
        w=fieldWidth;
        body.add(loginAccountLabel,new XYConstraints(x, y, w, h));

        
        //第3行 +++++++++++++++
        x=marginLeft;
        y=y+h+marginTop;
        w=labelWidth;
        h=rowHeight;
      //第3行左侧  标签
        body.add(startTimeTitleLabel,new XYConstraints(x, y, w, h));
        
        //第3行右侧  内容
        x=x+w+gap;
        w=fieldWidth;
        body.add(startTimeLabel,new XYConstraints(x, y, w, h));

        
        //第4行 +++++++++++++++
        x=marginLeft;
        y=y+h+marginTop;
        w=labelWidth;
        h=rowHeight;
      //第4行左侧  标签
        body.add(dutyCashTitleLabel,new XYConstraints(x, y, w, h));
        
        //第4行右侧  内容
        x=x+w+gap;
        w=fieldWidth;
        body.add(dutyCashLabel,new XYConstraints(x, y, w, h));

        
        //第5行 +++++++++++++++
        x=marginLeft;
        y=y+h+marginTop;
        w=labelWidth;
        h=rowHeight;
      //第5行左侧  标签
        body.add(shiftTimeTitleLabel,new XYConstraints(x, y, w, h));
        
        //第5行右侧  内容
        x=x+w+gap;
        w=fieldWidth;
        body.add(shiftTimeLabel,new XYConstraints(x, y, w, h));
        
        //第6行 +++++++++++++++
        x=marginLeft;
        y=y+h+marginTop;
        // The message row spans both columns, with width labelWidth+gap+fieldWidth.
        w=fieldWidth+labelWidth+gap;
        h=rowHeight;
        body.add(err1,new XYConstraints(x, y, w, h));

        
        //第7行 +++++++++++++++
        x=marginLeft;
        y=y+h+marginTop;
        w=labelWidth;
        h=inputRowHeight;
        //第7行左侧标签
        body.add(userCodeLabel,new XYConstraints(x, y, w, h));
        //第7行右侧选项
        x=x+w+gap;
        w=fieldWidth;
        body.add(userBox,new XYConstraints(x, y, w, h));
        
        //第8行 +++++
        x=marginLeft;
        y=y+h+marginTop;
        w=labelWidth;
        h=inputRowHeight;
      //第8行左侧标签
        body.add(passwordLabel,new XYConstraints(x, y, w, h));
        //第8行右侧输入框
        x=x+w+gap;
        w=fieldWidth;
        body.add(passwordField,new XYConstraints(x, y, w, h));
        
      
        //按钮 +++++++++++++++
        int buttonMarginTop=(int)Math.round(mainFrame.getRootSize().getHeight()*20/768);
        w=(int)Math.round(mainFrame.getRootSize().getWidth()*80/1024);
        // The space left by the two buttons is split into three equal gaps; e.g. width 500 and
        // w=80 give x=(500-160)/3=113 and a second button at 113+80+113=306.
        x=(panelSize.width-2*w)/3;
        y=y+h+buttonMarginTop;
        h=rowHeight;
        body.add(cancelButton,new XYConstraints(x, y, w, h));
        x=x+w+x;
        body.add(okButton,new XYConstraints(x, y, w, h));
        
        // The listener is added after userBox exists, so windowOpened can safely read it.
        addWindowListener(this);
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		//点击取消
		String cmd=e.getActionCommand();
		// Clearing instance after dispose makes the next showDialog build a fresh dialog with new
		// times and a new cash total.
		if("cancel".equals(cmd)){
			this.dispose();
			instance=null;
		//点击确定按钮 
		}else if("ok".equals(cmd)){
			//保存交接班
			@SuppressWarnings("unchecked")
            ComboBoxEntry<String> entry=(ComboBoxEntry<String>)userBox.getSelectedItem();
			// The combo box is empty until the background load in windowOpened finishes, so
			// nothing may be selected yet.
			if(entry==null){
				err1.setForeground(Color.decode("#FB4144"));
				err1.setText("请选择交班人员!");
				return;
			}
		final String userCode=entry.getKey();
		 final String userName=entry.getValue();
		 char[] pwd=passwordField.getPassword();
		
		 if(pwd==null||pwd.length==0){
		 	err1.setForeground(Color.decode("#FB4144"));
			err1.setText("请输入登录密码");
			passwordField.requestFocus();
			return;
		}
		 final String password=new String(pwd);
		 
		 // Checking and then disabling the button on the event thread stops a second request while
		 // one is running; the button is enabled again on the event thread once the request ends.
		 if(!okButton.isEnabled()){
			 return;
		 }
		 okButton.setEnabled(false);
		 
	    // The handover call runs on the work pool so the event thread is not blocked during the
	    // service call.
	    ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
			@Override
			public void run()
			{
				Map<String,Object> resultMapHolder=null;
				UserSession oldSessionHolder=null;
					try
					{
						ApplicationService appService=(ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
						// The session from before the handover is kept because the success message
						// compares its user with the chosen one.
						oldSessionHolder=appService.getUserSession();
						resultMapHolder=appService.changeShifts(userCode, userName, password, shiftDate);
					}catch(Exception e){
						GuiLog.getLog().warn("",e);
						ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this,"出错了！交接班操作异常！",4));
						return;
					}finally{
						   // Copies into final locals so the event-thread task can capture them;
						   // finally schedules the update on success and on failure alike.
						   final Map<String,Object> resultMap=resultMapHolder;
						   final UserSession oldSession=oldSessionHolder;
					       SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								okButton.setEnabled(true);
								
							String returnValue=null;
						    if(resultMap!=null){
						    	 returnValue=(String)resultMap.get("returnValue");
						    }
						    boolean success=false;
						    String errMsg=null;
						    // Only the exact text SUCCESS counts as success; any other non-empty
						    // return value is shown as the error, and a missing or empty one
						    // becomes the generic failure message.
						    if(returnValue!=null&&returnValue.length()>0){
						    	errMsg=returnValue;
						    	if("SUCCESS".equals(returnValue)){
						    		success=true;
						    	}
						    }else{
						    	errMsg="操作失败";
						    }
						    
						    if(success){
							    String msg=null;
							    // Choosing the user who is already signed in means continuing with
							    // a new shift, so that message names the new start time; any other
							    // choice is worded as a handover to that user.
							    if(oldSession.getUser().getUser_code().equals(userCode)){
							    	msg=userName+",您已成功交班,交班金额:"+dutyCashLabel.getText()+",新班次开始时间:"+shiftTimeLabel.getText();
							    }else{
							    	msg=oldSession.getUser().getUser_name()+",您已成功交班给:"+userName+",交班金额:"+dutyCashLabel.getText()+",交班时间:"+shiftTimeLabel.getText();
							    }
							    String tipMsg=(String)resultMap.get("tipMsg");
							    // The finally makes sure the dialog closes and the messages are
							    // posted even if refreshing the main frame's duty info throws.
							    try{
							    	mainFrame.refreshDutyInfo();
							    }finally{
							    	  ChangeShiftsDialog.this.dispose();
							    	  instance=null;
							    	  ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this,msg,1,10000));
							    	  // The tip from the service result is posted as a second,
							    	  // separate event, and only when it is non-empty.
							    	  if(tipMsg!=null&&tipMsg.length()>0){
								    	  ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this,tipMsg,2,30000));
							    	  }
							    }
						      }else{
							      err1.setForeground(Color.decode("#FB4144"));
							      err1.setText(errMsg);
						      }
						    
								
							}
						});
					  }
					
				
			}
	    });
		}
		
	}

	@Override
	public void windowOpened(WindowEvent e) {
		
		
		// The list loads only while empty; because each showDialog builds a new instance, this
		// happens on every first open.
		int count=userBox.getItemCount();
		//数据为空时
		if(count==0){
		//后台加载用户列表及现金金额
		  ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable(){
			  @Override
			  	public void run() {
				  //获取登录用户列表
				  //角色列表始终包含角色'1'
			   Integer project_id=ServiceUtil.getServiceContext().getProjectId();//项目ID
			   Integer carpark_id=ServiceUtil.getServiceContext().getCarparkId();//车场ID
			   CommonDaoService commonDaoService=(CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
			   //根据permission_no='long_host_client_'+本机编号,查询角色(去重):role_no
			   List<CarparkRolePermission> ropList =commonDaoService.selectList(
				   new SearchParam().setQueryFields(new String[]{"DISTINCT role_no AS role_no"}).addEQ("permission_no","long_host_client_"+ServiceUtil.getServiceContext().getLocalHostNo())
				   .addEQ("project_id", project_id).addEQ("carpark_id",carpark_id),CarparkRolePermission.class,null);
			   final Set<String> roleList=new HashSet<String>();
			   if(ropList!=null&&!ropList.isEmpty()){
				   for(CarparkRolePermission r:ropList){
					   if(r.getRole_no()!=null&&r.getRole_no().length()>0)
					     roleList.add(r.getRole_no());
				   }
			   }
			   // Role 1 is always added, so its users are listed even when no permission rows
			   // match and the set is never empty.
			   roleList.add("1");
			   final Set<String> finalRoleList=roleList;
			   //属于这些角色的用户列表
				final List<CarparkUser> canLoginUserList= commonDaoService.selectList(
				   new SearchParam().addINList("role_no", finalRoleList)
				   .addEQ("project_id", project_id).addEQ("carpark_id",carpark_id)	
				   .setOrerbySql("role_no,user_code"),
				   CarparkUser.class,null);
				
				ApplicationService appService=(ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
				// The cash total is queried for the same shiftDate as the handover and formatted
				// as CHINA-locale currency.
				BigDecimal money = appService.queryDutyTotalCash(shiftDate);

				NumberFormat sf=NumberFormat.getCurrencyInstance(Locale.CHINA);
				final String moneyDes=sf.format(money);
				
				UserSession session=appService.getUserSession();
				// The current user's code becomes the default selection, or null when there is no
				// session user.
				final String selectUserCode;
				if(session!=null&&session.getUser()!=null){
					selectUserCode=session.getUser().getUser_code();
				}else{
					selectUserCode=null;
				}
				
				SwingUtilities.invokeLater(new Runnable()
				{
					@Override
					public void run() {
					dutyCashLabel.setText(moneyDes);
					// The cash label is updated before the empty-list check, so the total shows
					// even when no users are found.
					if(canLoginUserList==null||canLoginUserList.isEmpty()){
						return;
					}
							
					// selectIndex stays 0 when the current user is not in the list, so the first
					// listed user is preselected.
					int selectIndex=0;
					int index=0;
					for(CarparkUser u:canLoginUserList){
					userBox.addItem(	new ComboBoxEntry<String>(u.getUser_code(), u.getUser_name()));
					if(u.getUser_code().equals(selectUserCode)){
						selectIndex=index;
					}
					index++;
					}
					//默认选择当前登入用户
					userBox.setSelectedIndex(selectIndex);
					  	}
				   });
				}
		  });
		}
	}
	/**
	 * Closing the window needs no extra handling here; the remaining listener callbacks are also
	 * left empty.
	 */
	@Override
	public void windowClosing(WindowEvent e) {
		
	}
	@Override
	public void windowClosed(WindowEvent e) {
	}
	@Override
	public void windowIconified(WindowEvent e) {
	}
	@Override
	public void windowDeiconified(WindowEvent e) {	
	}
	@Override
	public void windowActivated(WindowEvent e) {
	}
	@Override
	public void windowDeactivated(WindowEvent e) {	
	}
}
