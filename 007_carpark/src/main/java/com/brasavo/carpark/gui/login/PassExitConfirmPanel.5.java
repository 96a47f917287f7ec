package com.brasavo.carpark.gui.login;

import com.brasavo.carpark.Constants;
import com.brasavo.carpark.PassSession;
import com.brasavo.carpark.charge.Cost;
import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.dto.CarparkDiscountProject;
import com.brasavo.carpark.dto.CarparkPassDiscount;
import com.brasavo.carpark.dto.CarparkPresenceRecord;
import com.brasavo.carpark.gui.ComboBoxEntry;
import com.brasavo.carpark.gui.GuiLog;
import com.brasavo.carpark.gui.SwingUtil;
import com.brasavo.carpark.gui.XYConstraints;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.framework.TimeoutObjectPool;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

public class PassExitConfirmPanel extends JPanel implements MainPassConfirmPanel, ActionListener, MouseListener {
	private PassSession passSession;
	private MainPassConfirmDialog confirmDialog;
	private PlateInputPanel plateTextPanel;
	private JPanel discountPanel;
	private Dimension discountPanelSize;
	private JLabel discountInfoLabel;
	private JComboBox<ComboBoxEntry<CarparkDiscountProject>> dicountPojSelect;
	/**
	 * Cleared while setDiscountInfo rebuilds the combo box and restored in its finally block, so
	 * selection events fired during the rebuild can be told apart from user choices.
	 */
	private volatile boolean canactionDiscountpoj = true;
	private JLabel shouldChargeText; 
	private JLabel periodFreeText;  
	private JLabel discontFreeText;  
	private JLabel alreadyPayText;  
	private JLabel actualChargeLabel;
	private JLabel actualChargeText;
	private JButton okButton;
	private JPopupMenu selectplatePopupMenu;
	/**
	 * Read from the timer callback on the event thread, so the delayed focus move does nothing
	 * once this is set.
	 */
	private volatile boolean removed=false;
	private Font fontCash;
	private Font fontCash1;
	private void setDiscountInfo(){
		try {
			// Adding items to and selecting in the combo box fire action events to this listener,
			// so the flag is dropped before any of that happens.
			this.canactionDiscountpoj=false;
			List<CarparkPassDiscount> enterDicountList=null;
			CarparkPassDiscount selectDiscount=null;
			Cost cost=(Cost)passSession.getAttribute("pass_cost");
			if(cost!=null){
				List<CarparkPassDiscount> discountList=cost.getDiscountList();
				if(discountList!=null&&!discountList.isEmpty()){
					for(CarparkPassDiscount d:discountList) {
						// A discount with no id is taken as the one chosen at exit, and those with
						// an id as discounts already attached at entry; if several lack an id, the
						// last one wins.
						if(d.getId()==null){
							selectDiscount=d;
						}else{
							if(enterDicountList==null) {
								enterDicountList=new LinkedList<>();
							}
							enterDicountList.add(d);
						}
					}
				}
			}
			ApplicationService appService=(ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
			String textValue=null;
			StringBuilder textTooltip=new StringBuilder();
			CarparkDiscountProject selectedProject=null;
			Vector<ComboBoxEntry<CarparkDiscountProject>> projectSelectList=null;
			// When entry discounts exist the panel only shows a read-only label; the selectable
			// list is offered only when there are none.
			if(enterDicountList!=null&&!enterDicountList.isEmpty()){
				int size=enterDicountList.size();
				// A "certificates_free" exit discount is listed first and counted with the entry
				// discounts, so one entry discount plus it gives size 2 and the label gains "
				// ...".
				if(selectDiscount!=null&&"certificates_free".equals(selectDiscount.getDiscount_project_no())){
					textValue=selectDiscount.getDiscount_project_name();
					textTooltip.append(selectDiscount.getDiscount_project_name());
					if(selectDiscount.getDiscount_method()!=null&&selectDiscount.getDiscount_value()!=null){
						textTooltip.append(':').append(appService.getDiscountValueDes(selectDiscount.getDiscount_method(), selectDiscount.getDiscount_value()));
					}
					size++;
				}else{
					textValue=enterDicountList.get(0).getDiscount_project_name();
				}
				if(size>1&&textValue!=null){
					textValue=textValue+" ...";
				}
				for(CarparkPassDiscount d:enterDicountList) {
					if(d.getDiscount_method()!=null&&d.getDiscount_value()!=null){
						if(textTooltip.length()>0){
							textTooltip.append("<br>");
						}
						textTooltip.append(d.getDiscount_project_name());
						textTooltip.append(':').append(appService.getDiscountValueDes(d.getDiscount_method(), d.getDiscount_value()));
					}
				}
			}else{
				// The first entry, with id -1 and an empty project number, stands for no discount
				// and is the default selection.
				projectSelectList=new Vector<>();
				CarparkDiscountProject p=new CarparkDiscountProject();
				p.setId(-1L);
				p.setDiscount_method(0);
				p.setDiscount_project_name("不打折");
				p.setDiscount_value(0);
				p.setDiscount_project_no("");
				projectSelectList.add(new ComboBoxEntry<CarparkDiscountProject>(p,p.getDiscount_project_name()));
				selectedProject=p;	
				Map<String,CarparkDiscountProject> dmap=ServiceUtil.getServiceContext().getDBConfigCache().getDiscountProjectMap();
				if(dmap!=null&&!dmap.isEmpty()){
					for(CarparkDiscountProject dp:dmap.values()){
						// Projects with discount method 3 or use type 2 are never offered in the
						// exit list.
						if(dp.getDiscount_method()==3||dp.getUse_type()==2) continue;
						projectSelectList.add(new ComboBoxEntry<CarparkDiscountProject>(dp,dp.getDiscount_project_name()));
						if(selectDiscount!=null&&selectDiscount.getDiscount_project_no()!=null&&selectDiscount.getDiscount_project_no().equals(dp.getDiscount_project_no())){
							selectedProject=dp;
						}
					}
				}
				// "certificates_free" is not taken from the configured projects, so a synthetic
				// entry with id 0 and value 100 is appended and made the selection.
				if(selectDiscount!=null&&"certificates_free".equals(selectDiscount.getDiscount_project_no())){
					p=new CarparkDiscountProject();
					p.setId(0L);
					p.setDiscount_method(2);
					p.setDiscount_project_name("证件抓拍免费");
					p.setDiscount_value(100);
					p.setDiscount_project_no("certificates_free");
					p.setProject_id(ServiceUtil.getServiceContext().getProjectId());
					p.setCarpark_id(ServiceUtil.getServiceContext().getCarparkId());
					p.setCreated_time(new Date());
					p.setLast_updated_time(p.getCreated_time());
					projectSelectList.add(new ComboBoxEntry<CarparkDiscountProject>(p,p.getDiscount_project_name()));
					selectedProject=p;
				}
			}
			boolean showSelectList=false;
			boolean showLabelString=false;
			// Finds which of the two widgets is on the panel now, so the panel is only cleared and
			// relaid when the widget type changes.
			int count=this.discountPanel.getComponentCount();
			if(count>0){
				for(int i=0;i<count;i++){
					Component c=this.discountPanel.getComponent(i);
					if(c!=null){
						if(this.discountInfoLabel!=null&&c==this.discountInfoLabel){
							showLabelString=true;
						}
						if(this.dicountPojSelect!=null&&c==this.dicountPojSelect){
							showSelectList=true;
						}
					}
				}
			}
			if(projectSelectList!=null&&selectedProject!=null){
				if(this.dicountPojSelect!=null){
					this.dicountPojSelect.removeAllItems();
					for(ComboBoxEntry<CarparkDiscountProject> t:projectSelectList) {
						this.dicountPojSelect.addItem(t);
					}					
					// Resets to the first entry, and the loop below then moves to the project
					// matching selectedProject by project number.
					if(projectSelectList!=null&&!projectSelectList.isEmpty()) {
						this.dicountPojSelect.setSelectedIndex(0);
					}
				}else{
					this.dicountPojSelect=new JComboBox<>(projectSelectList);
					this.dicountPojSelect.setActionCommand("selectDiscountPoject"); 
					this.dicountPojSelect.addActionListener(this);	
					// Font size scales with the root frame height against a 768-pixel base, e.g. a
					// 1080-high root gives round(1080*16/768) = 23.
					int fontSize=(int)Math.round(confirmDialog.getCarparkMainFrame().getRootSize().getHeight()*16d/768);
					Font textFont=new Font(SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.PLAIN,fontSize);
					this.dicountPojSelect.setFont(textFont);
					this.dicountPojSelect.setBackground(Color.WHITE);
					if(projectSelectList!=null&&!projectSelectList.isEmpty()) {
						this.dicountPojSelect.setSelectedIndex(0);
					}
				}
				int selectIndex=this.dicountPojSelect.getSelectedIndex();
				count=this.dicountPojSelect.getItemCount();
				int needSelectIndex=selectIndex;
				for(int i=0;i<count;i++){
					ComboBoxEntry<CarparkDiscountProject> t=this.dicountPojSelect.getItemAt(i);
					// Items are matched by project number, not by object, because the list is
					// rebuilt with new entries each call.
					if(t.getKey().getDiscount_project_no().equals(selectedProject.getDiscount_project_no())){
						needSelectIndex=i;
						break;
					}
				}
				if(needSelectIndex!=selectIndex){
					this.dicountPojSelect.setSelectedIndex(needSelectIndex);
				}
				// The panel is replaced only when the combo box is not already on it; updateUI
				// runs only when the label was there before.
				if(!showSelectList){
					this.discountPanel.removeAll();
					this.discountPanel.add(this.dicountPojSelect,new XYConstraints(0, 0, (int)(discountPanelSize.width*0.8), this.discountPanelSize.height));
					if(showLabelString){
						this.discountPanel.updateUI();
					}
				}
				// Returning here skips the label branch, and the finally block still re-enables
				// selection handling.
				return;
			}
			// Reached only when entry discounts exist; textValue may be null when the project name
			// is null.
			if(this.discountInfoLabel==null){	
				this.discountInfoLabel=new JLabel();
				int fontSize=(int)Math.round(confirmDialog.getCarparkMainFrame().getRootSize().getHeight()*16d/768);
				Font textFont=new Font(SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.PLAIN,fontSize);
				this.discountInfoLabel.setFont(textFont);
				this.discountInfoLabel.setForeground(Color.WHITE);
			}
			this.discountInfoLabel.setText(textValue);
			this.discountInfoLabel.setToolTipText(textTooltip.toString());
			if(!showLabelString){
				this.discountPanel.removeAll();
				this.discountPanel.add(this.discountInfoLabel,new XYConstraints(0, 0, this.discountPanelSize.width, this.discountPanelSize.height));
				if(showSelectList){
					this.discountPanel.updateUI();
				}
			}		
		} catch (Exception ex) {
			GuiLog.getLog().warn("", ex);
		}finally{
			this.canactionDiscountpoj=true;
		}		
	}
	private CarparkPresenceRecord getEnterRecord(){
		// The entry record is the presence record keyed by the exit area's number; it is null when
		// either attribute is missing or the map is empty.
		CarparkArea exitArea=(CarparkArea)passSession.getAttribute("PASS_EXIT_AREA");
		@SuppressWarnings("unchecked")
		Map<String,CarparkPresenceRecord> areaPresenceRecordMap=(Map<String,CarparkPresenceRecord>)passSession.getAttribute("areaPresenceRecordMap");
		CarparkPresenceRecord enterRecord=null;
		if(areaPresenceRecordMap!=null&&!areaPresenceRecordMap.isEmpty()&&exitArea!=null){
			enterRecord=areaPresenceRecordMap.get(exitArea.getArea_no());
		}
		return enterRecord;
	}
	private void setCostInfo(){
		try {
			Cost cost=(Cost)passSession.getAttribute("pass_cost");
			// With no cost in the session an empty Cost is used, so the labels still get values;
			// its amounts must then be non-null.
			if(cost==null) cost=new Cost();
			this.shouldChargeText.setText(cost.getShouldCharged().toString());	
			this.discontFreeText.setText("-"+cost.getDiscountMoney());
			BigDecimal d=cost.getAlready_paid();
			String vd="-"+d.toString();	
			String totip="";
			// The pay method and the scene/time tooltip are shown only when something has been
			// paid and a method is recorded.
			if(d.doubleValue()>0.0&&cost.getAlready_paid_method()!=null){
				String v1=ServiceUtil.getServiceContext().getDBConfigCache().getPayMethodMap().get(cost.getAlready_paid_method());
				if(v1!=null&&v1.length()>0){
					vd+=" "+v1;
				}
				if(cost.getAlready_paid_scene()!=null){
					String va=ServiceUtil.getServiceContext().getDBConfigCache().getPaySceneMap().get(cost.getAlready_paid_scene());
					if(va!=null&&va.length()>0){
						totip+=va;
					}
				}	
				if(cost.getAlready_paid_time()!=null){
					if(totip.length()>0){
						totip+=" ";
					}
					totip+="支付时间:"+new SimpleDateFormat("yy年MM月dd日 HH:mm").format(cost.getAlready_paid_time());
				}
			}
			this.alreadyPayText.setText(vd);
			// A null tooltip turns the tooltip off, which an empty string would not.
			if(totip.length()==0) totip=null;
			this.alreadyPayText.setToolTipText(totip);
			// A positive deduct amount takes the place of the cash amount, and the label text
			// changes to match.
			if(cost.getDeduct_money().doubleValue()>0.0){
				this.actualChargeLabel.setText("扣费金额:");
				this.actualChargeText.setText(cost.getDeduct_money().toString());
			}else{
				this.actualChargeLabel.setText("实收金额:");
				// With arrears both amounts share the field, so the second font is used; it
				// switches back when there are none.
				if(cost.getArrears().doubleValue()>0.0){
					if(fontCash1!=null&&fontCash1!=this.actualChargeText.getFont()){
						this.actualChargeText.setFont(fontCash1);
					}
					this.actualChargeText.setText(getDiplsyMoney(cost.getCash())+",欠费:"+getDiplsyMoney(cost.getArrears()));
				}else{
					if(fontCash!=null&&fontCash!=this.actualChargeText.getFont()){
						this.actualChargeText.setFont(fontCash);
					}
					this.actualChargeText.setText(cost.getCash().toString());
				}
			}
			if(cost.getPeriod_multi_start()!=null){
				BigDecimal v=cost.getPeriod_multi_free();
				String x="-";
				// Whole amounts drop their fraction, e.g. 5.00 shows as "-5", while 5.50 stays
				// "-5.50".
				if( v.doubleValue()==v.intValue()){
					x+=v.intValue();
				}else{
					x+=v;
				}
				x+=" 已收:";
				v=cost.getPeriod_multi_received();
				if( v.doubleValue()==v.intValue()){
					x+=v.intValue();
				}else{
					x+=v;
				}
				SimpleDateFormat df=new SimpleDateFormat("yyyy-MM-dd HH:mm");
				StringBuilder toolTipBuilder=new StringBuilder(64);
				toolTipBuilder.append("<html>");
				toolTipBuilder.append("周期开始:").append(df.format(cost.getPeriod_multi_start()));
				toolTipBuilder.append("<br>").append("周期已收:").append(cost.getPeriod_multi_received());
				// The cross-period lines are added only when the next period starts at another
				// time and already holds a positive amount.
				if(cost.getNext_period_multi_start()!=null&&cost.getNext_period_multi_start().getTime()!=cost.getPeriod_multi_start().getTime()&&cost.getNext_period_multi_cur()!=null&&cost.getNext_period_multi_cur().doubleValue()>0.0){
					toolTipBuilder.append("<br>").append("本次停车跨周期");
					toolTipBuilder.append("<br>").append("新周期开始:").append(df.format(cost.getNext_period_multi_start()));
					toolTipBuilder.append("<br>").append("本次缴费后新周期累计").append(cost.getNext_period_multi_cur());
				}
				toolTipBuilder.append("</html>");
				this.periodFreeText.setText(x);
				this.periodFreeText.setToolTipText(toolTipBuilder.toString());
			}else{
				String guiMutiTip=null;
				if(cost.getChargeDetail()!=null){
					guiMutiTip=(String)cost.getChargeDetail().get("guiMutiTip");
					if(guiMutiTip!=null&&guiMutiTip.length()>0){
						this.periodFreeText.setText(guiMutiTip);
						String guiMutiToolTip=(String)cost.getChargeDetail().get("guiMutiToolTip");
						if(guiMutiToolTip!=null&&guiMutiToolTip.length()>0){
							this.periodFreeText.setToolTipText("<html>"+guiMutiToolTip+"</html>");
						}else{
							this.periodFreeText.setToolTipText(null);
						}
					}	
				}
				// With no period data and no "guiMutiTip" the field falls back to "-0.00" so an
				// earlier value is not left showing.
				if(guiMutiTip==null||guiMutiTip.length()==0){
					this.periodFreeText.setText("-0.00");
					this.periodFreeText.setToolTipText(null);
				}
			}
			if(cost!=null&&cost.getCash().doubleValue()>0.0&&this.selectplatePopupMenu!=null&&this.selectplatePopupMenu.isVisible()){
				this.selectplatePopupMenu.setVisible(false);
			}
			// Only while the plate field still has focus and there is something to charge; the
			// plate is captured now to check against later.
			if(cost.getActualCharge().doubleValue()>0.0&&plateTextPanel!=null&&plateTextPanel.getTextField().isFocusOwner()){
				final String plateT=plateTextPanel.getPlate();
				if(!removed){
					// after 2 seconds, move focus to the OK button if the plate is still unchanged and focused
					ServiceUtil.getServiceContext().getTimeoutObjectPool().addObject(new Object() ,plateT, new TimeoutObjectPool.TimeoutCallback() {				
						public void onTimeout(Object key, Object value) throws Exception {
							SwingUtilities.invokeLater(new Runnable(){
								@SuppressWarnings("synthetic-access")
								@Override
								public void run() {	
									if(!removed){
										String plateT1=plateTextPanel.getPlate();
										// Focus moves only if the plate is non-empty, unchanged
										// since scheduling and still focused, so ongoing editing
										// is not interrupted.
										if(plateT1!=null&&plateT1.length()>0&&plateT1.equals(plateT)&&plateTextPanel.getTextField().isFocusOwner()){
											okButton.requestFocus();
										}
									}									
								}								
							});
						}
					}, 2L, TimeUnit.SECONDS);
				}
			}
		} catch (Exception ex) {
			GuiLog.getLog().warn("", ex);
		}
	}
	/**
	 * Whole amounts show without decimals, e.g. 12.00 gives "12" and 12.50 stays "12.50"; null
	 * counts as zero.
	 */
	private String getDiplsyMoney(BigDecimal d){
		if(d==null) d=Constants.MONEY_ZERO;
		String m;
		if(d.intValue()==d.doubleValue()){
			m=String.valueOf(d.intValue());
		}else{
			m=d.toString();
		}
		return m;
	}
}
