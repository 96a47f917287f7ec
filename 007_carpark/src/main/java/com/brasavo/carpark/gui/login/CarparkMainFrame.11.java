package com.brasavo.carpark.gui.login;
import com.brasavo.carpark.Constants;
import com.brasavo.carpark.PassChannel;
import com.brasavo.carpark.PassSession;
import com.brasavo.carpark.PassSession.SessionState;
import com.brasavo.carpark.cloud.trtc.TRTCCallManager;
import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.event.CarparkEvent;
import com.brasavo.carpark.event.CarparkEventListener;
import com.brasavo.carpark.event.app.AcceptCallEvent;
import com.brasavo.carpark.event.app.ConfirmPassEvent;
import com.brasavo.carpark.event.app.ForceUpgradeEvent;
import com.brasavo.carpark.event.app.InformationEvent;
import com.brasavo.carpark.event.app.LocalPassRecordEvent;
import com.brasavo.carpark.event.app.ParkingSpaceRefreshEvent;
import com.brasavo.carpark.event.app.SelfPaySuccessEvent;
import com.brasavo.carpark.gui.GuiListener;
import com.brasavo.carpark.gui.GuiLog;
import com.brasavo.carpark.gui.MacOptionDialog;
import com.brasavo.carpark.gui.SwingUtil;
import com.brasavo.carpark.gui.XYConstraints;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.framework.JobTask;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.OperationFutureHandler;
import java.awt.Point;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class CarparkMainFrame extends JFrame implements CarparkEventListener,GuiListener  {

    private JPanel rootPanel;
    
    //视音频通话，根据情况放在给定的位置
    private XYConstraints centerRightPanel0XYConstraints;
    
    private List<TopButton>topCenterButtons;
    private volatile int selectedToButtonIndex;
    
    private Map<String,CarparkMainLayerPanel>layerPanelMap;
    
    private MainMessgePopManager mainMessgePopManager;

    // 标记自动退出
    private AtomicBoolean autoLogout = new AtomicBoolean(false);

    // 标记是否执行了dispose
    private volatile boolean doDisponsed = false;
    
    private MacOptionDialog upgradeAlertDialog;
    
    private boolean hideChargeFeeDialog;
    
    //窗体最小化或隐藏收费窗口时缓存的放行确认事件
    private LinkedHashMap<Long, ConfirmPassEvent> confirmEventList = new LinkedHashMap<>();
    
    
    @Override
    public void handleEvent(CarparkEvent<?> event) throws Exception {
        if(event instanceof InformationEvent) {
            InformationEvent e = (InformationEvent) event;
            if(mainMessgePopManager != null) {
                int tipMills = e.getTipTimeMills();
                // A non-positive tip time falls back to 8 seconds.
                if(tipMills <= 0) tipMills = 8000;//默认显示8秒钟
                mainMessgePopManager.showTip(e.getTipType(), e.getMessage(), tipMills);
            }
        } else if (event.getEventId() == 6140) {
            //执行自动退出
            if(this.autoLogout.compareAndSet(false, true)) {
                //30秒后执行退出应用
                ServiceUtil.getServiceContext().delay(new JobTask() {

                    @Override
                    protected void doRun() throws Exception {
                        SwingUtil.invokeLater(new Runnable() {

                            @Override
                            public void run() {
                                doExit();
                            }});
                    }}, 30, TimeUnit.SECONDS);
            }
        } else if(event instanceof ForceUpgradeEvent) {
            final ForceUpgradeEvent e = (ForceUpgradeEvent) event;

            // 显示重启确认框
            String msg = "系统软件需要升级到新版本："+e.getUpgradeVersion()+"\n，这将会重启软件。\n系统将在"+e.getRemainAutoRunSec()+"秒后自动更新并重启...";
            final OperationFutureHandler<Boolean> doRestart = e.getDoUpgradeHandler();

            SwingUtil.invokeLater(new Runnable() {

                @Override
                public void run() {

                    // A non-null result means restart was already chosen, so no dialog is shown or
                    // updated.
                    if(doRestart.getResult() == null) {
                        // Repeated upgrade events refresh the text of the open dialog instead of
                        // stacking new ones.
                        if(upgradeAlertDialog != null && upgradeAlertDialog.isVisible()) {
                            //直接更新
                            upgradeAlertDialog.getContentArea().setText(msg);
                        } else {
                            //显示弹出提示框
                            upgradeAlertDialog = MacOptionDialog.showAlertDialog(rootPanel,
                                    "软件更新提醒", msg, new Runnable() {

                                        @Override
                                        public void run() {
                                            // Pressing the button sets the result to true; the
                                            // rest of the upgrade is driven by whoever holds this
                                            // handler.
                                            doRestart.setResult(true);
                                        }}, "重启更新", null, false);
                        }
                    }
                }});

        } else if(event instanceof LocalPassRecordEvent) {
            LocalPassRecordEvent local = (LocalPassRecordEvent) event;
            // Any positive cash payment refreshes the duty cash total; other records refresh it
            // only when monitor.panel.supportenterpay is "1".
            if(local.getLocalPassRecord() != null && local.getLocalPassRecord().getCash_pay() != null && local.getLocalPassRecord().getCash_pay().doubleValue() > 0) {
                //现金支付刷新
                refreshTotalDutyCash();
            } else {
                String supportEnterPay = System.getProperty("monitor.panel.supportenterpay");
                if(supportEnterPay != null && "1".equals(supportEnterPay)) {
                    //停入的时候刷新
                    refreshTotalDutyCash();
                }
            }
        } else if(event instanceof ParkingSpaceRefreshEvent) {
            //刷新停车场车位信息
            rereshParkingSpaceInfo(((ParkingSpaceRefreshEvent)event).getSource());
        } else if(event instanceof ConfirmPassEvent) {
            final ConfirmPassEvent e = (ConfirmPassEvent) event;

            // A session without a channel or a read event is cancelled before any dialog; one not
            // in OPEN_DIALOG is ignored.
            if(e.getPassSession() == null) return;
            if(e.getPassSession().getPassChannel() == null) {
                e.getPassSession().setSessionState(SessionState.CANCELED);
                mainMessgePopManager.showTip(4, "缺少放行通道,放行失败!", 8000);
                return;
            }
            if(e.getPassSession().getReadPassportNumberEvent() == null) {
                e.getPassSession().setSessionState(SessionState.CANCELED);
                return;
            }
            if(e.getPassSession().getSessionState() != SessionState.OPEN_DIALOG) return;

            SwingUtil.invokeLater(new Runnable() {

                @Override
                public void run() {
                    // The frame may be disposed before this queued task runs, so it is skipped
                    // then.
                    if(doDisponsed) return;

                    // While iconified the event is cached by session id, so a newer event for the
                    // same session replaces the older one; the listener is added once only.
                    if(CarparkMainFrame.this.getState() == java.awt.Frame.ICONIFIED) {
                        //如果窗体缩小到任务栏，放行确认界面缓存到list里面
                        synchronized(confirmEventList) {
                            confirmEventList.put(e.getPassSession().getSessionId(), e);
                        }

                        if(!e.getPassSession().containsSessionStateChangeListener(confirmListStateListenr)) {
                            e.getPassSession().addSessionStateChangeListener(confirmListStateListenr);
                        }
                    } else if(hideChargeFeeDialog && isNormalPlatePay(e.getPassSession())) {
                        //隐藏收费窗口模式，缓存确认事件
                        synchronized(confirmEventList) {
                            confirmEventList.put(e.getPassSession().getSessionId(), e);
                        }
                        if(!e.getPassSession().containsSessionStateChangeListener(confirmListStateListenr)) {
                            e.getPassSession().addSessionStateChangeListener(confirmListStateListenr);
                        }
                        //显示支付信息
                        displayPaySessionInfo(e.getPassSession());
                    } else {
                        addToConfirmDilog(e);
                    }
                }});
        } else if(event instanceof SelfPaySuccessEvent) {
            final SelfPaySuccessEvent ev = (SelfPaySuccessEvent) event;
            // Only sessions still waiting in a dialog and carrying a confirm filter can be
            // completed by self-pay.
            if(ev.getPassSession() == null || ev.getPassSession().getSessionState() != SessionState.OPEN_DIALOG || ev.getPassSession().getConfirmPassFilter() == null) return;
            SwingUtilities.invokeLater(new Runnable() {
                private void doSession(final PassSession passSession){
                    //在工作线程触发放行流程
                    ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {

                        @Override
                        public void run() {

                            try {


                                //判定执行
                                synchronized(passSession.getExeFilterLock()) {
                                    if(passSession.getSessionState() == SessionState.OPEN_DIALOG && passSession.getAttribute("SavePassDataFilter.SAVEPASSDATASUCCESS") == null) {
                                        ServiceUtil.getServiceContext().getPassFilterChain().excecuteBehindPassFilters(passSession, passSession.getConfirmPassFilter());
                                    }
                                }
                            } catch (Throwable e) {
                                String msg = null;
                                if(passSession != null) {
                                    // On failure the session is marked as cancelled by the GUI and
                                    // an information tip naming the channel and pass medium is
                                    // raised.
                                    passSession.setAttribute("GUI_CANCEL", Boolean.TRUE);
                                    passSession.setSessionState(SessionState.CANCELED);
                                }
                                GuiLog.getLog().warn("放行异常",e);
                                if(passSession != null) {
                                    if(passSession.getReadPassportNumberEvent() != null) {
                                        msg = Constants.getMediumTypeDes(passSession.getReadPassportNumberEvent().getPassportMediumType())+"："+passSession.getReadPassportNumberEvent().getPassportNumber();
                                    } else {
                                        msg = "";
                                    }
                                    // This assumes the session still has a pass channel; the
                                    // ConfirmPassEvent path rejects sessions without one before a
                                    // dialog opens.
                                    msg = passSession.getPassChannel().getChannel().getChannel_name()+"放行异常！内部错误！"+msg;
                                    ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(passSession, msg,
                                             4));
                                }
                            }
                        }});
                }
                @Override
                public void run() {
                    //找到该会话对应的确认事件
                    MainConfirmEvent confirmEvent = MainPassConfirmDialog.getConfirmEventByPassSession(ev.getPassSession());
                    if(confirmEvent != null) {
                        MainPassConfirmDialog dialog = MainPassConfirmDialog.getMainPassConfirmDialog();
                        if(dialog != null) {
                            MainPassConfirmPanel confirmPanel = dialog.findMainPassConfirmPanel(confirmEvent);
                            // With no panel open for the event, the pass runs in the background
                            // and the event is finished even if submitting the task throws.
                            if(confirmPanel == null) {
                                //没有弹窗，在后台执行放行
                                if(ev.isNeedOkPass()) {
                                    try {
                                        doSession(ev.getPassSession());
                                    } finally {
                                        dialog.finishEvent(confirmEvent);
                                    }
                                }
                            } else {
                                //当前confirm界面正常处理
                                //如果是出口面板，调用方法重新显示出口界面
                                if(confirmPanel instanceof PassExitConfirmPanel) {
                                    ((PassExitConfirmPanel)confirmPanel).reDisplayRechargeWhenPaySuccess(ev.isNeedOkPass());
                                } else {
                                    //其他面板通过反射调用同名方法
                                    try {
                                        // getMethod throws rather than returning null when the
                                        // method is missing, so that case ends in the outer catch.
                                        Method method = confirmPanel.getClass().getMethod("reDisplayRechargeWhenPaySuccess", boolean.class);
                                        if( method != null) {
                                            try {
                                                method.invoke(confirmPanel, ev.isNeedOkPass());
                                            } catch (Exception e) {
                                                GuiLog.getLog().warn("调用"+confirmPanel.getClass().getName()+"."+method.getName()+"异常! ", e);
                                            }
                                        }
                                    } catch (Throwable e) {
                                        // Failures of the method itself are caught inside and
                                        // logged separately from a missing method.
                                        GuiLog.getLog().warn(confirmPanel.getClass().getName()+"未定义reDisplayRechargeWhenPaySuccess(boolean)"+" 方法，支付成功回调窗口处理异常!");
                                    }
                                }
                            }
                        }
                    }
                }});
        } else if(event instanceof AcceptCallEvent && event.getSource() instanceof TRTCCallManager) {
            //通话中且满足角色类型时才响应处理
            final TRTCCallManager trtcCallManager = (TRTCCallManager) event.getSource();
            // Only an active call with role type 2 opens the call dialog; other call events are
            // ignored.
            if(trtcCallManager.isCalling() && trtcCallManager.getRoleType() == 2) {
                final boolean autoAnswer = ((AcceptCallEvent)event).isAutoAnswer();
                SwingUtil.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        XYConstraints videoConstants = null;
                        XYConstraints voiceConstants = null;

                        // Both constraint sets are null on every run, so these blocks always
                        // compute fresh positions from the current frame geometry.
                        if(videoConstants == null) {
                            // Margins scale with the root size; on a 1024x768 root, 0.00390625 *
                            // 768 = 3 and 0.01171875 * 1024 = 12.
                            int marginY = (int) Math.round(0.00390625 * CarparkMainFrame.this.getRootSize().getHeight());
                            int marginX = (int) Math.round(0.01171875 * CarparkMainFrame.this.getRootSize().getWidth());

                            //视频通话展示，在重叠位置放到最上面
                            Point p = CarparkMainFrame.this.getLocation();

                            // The video area spans from the top margin down to the confirm dialog,
                            // less a margin at each end.
                            int height = CarparkMainFrame.this.getConfirmDialogLocation().y - 2 * marginY;
                            // The bottom strip is 40 px at a 768-high root and scales with the
                            // real height.
                            int bottomHeight = (int) Math.round(CarparkMainFrame.this.getRootSize().getHeight() * 40.0 / 768.0);
                            int videoHeight = height - bottomHeight; //视频显示高度
                            // Width follows a 720:1280 portrait ratio of the video height; a video
                            // height of 640 gives a width of 360.
                            int width = videoHeight * 720 / 1280;
                            int showX = p.x + CarparkMainFrame.this.getWidth() - marginX - width;
                            int showY = CarparkMainFrame.this.getLocation().y + marginY;
                            videoConstants = new XYConstraints(showX,showY,width,height);
                        }

                        if(voiceConstants == null) {
                            //语音通话在业务流程面板重叠或者右边显示

                            int sideMargin = (int) Math.round(0.0046875 * CarparkMainFrame.this.getRootSize().getWidth());
                            int widthTrim = (int) Math.round(0.00234375 * CarparkMainFrame.this.getRootSize().getWidth());

                            int topOffset = 0;

                            //语音通话展示，在重叠位置放到最上面
                            int showX = CarparkMainFrame.this.centerRightPanel0XYConstraints.getX() - sideMargin;
                            int showY = CarparkMainFrame.this.centerRightPanel0XYConstraints.getY() - topOffset;
                            // On a 1280-wide root, sideMargin is 6 and widthTrim is 3, so the
                            // panel grows by 6 * 3 - 3 = 15 px.
                            int width = CarparkMainFrame.this.centerRightPanel0XYConstraints.getWidth() + sideMargin * 3 - widthTrim;

                            //计算高度，同时原基础上加上顶部显示电平状态,底部显示按钮
                            int[] resolution = {16, 9};
                            int pannelVideoMarginHeight = (int) Math.round(CarparkMainFrame.this.getRootSize().getHeight() * 2.0 / 768.0);
                            int pannelVideoHeight = width * resolution[1] / resolution[0];
                            int pannelVideoButtonHeight = (int) Math.round(CarparkMainFrame.this.getRootSize().getHeight() * 40.0 / 768.0);
                            // The video height term appears twice, so with width 300 and a
                            // 768-high root the total is 2 + 168 + 168 + 40 = 378.
                            int pannelTotalHeight = pannelVideoMarginHeight + pannelVideoHeight + pannelVideoHeight + pannelVideoButtonHeight;
                            voiceConstants = new XYConstraints(showX,showY,width,pannelTotalHeight);
                        }

                        Runnable hangupCallback = null;
                        try {
                            //自动查找当前界面是否可以展示对话框界面
                            PassSession lastestSession = null;
                            if(trtcCallManager.getChannelNo() != null && trtcCallManager.getChannelNo().length()>0) {
                                PassChannel passChannel = ServiceUtil.getServiceContext().getPassChannelManager().getPassChannel(trtcCallManager.getChannelNo());
                                if(passChannel != null) {
                                    //取通道最后一次会话
                                    PassSession lastSession = passChannel.getLastSession();
                                    if(lastSession != null && lastSession.getSessionState() == SessionState.OPEN_DIALOG) {
                                        lastestSession = lastSession;
                                    }
                                }
                            }
                            if(lastestSession != null) {
                                // A confirm event cached while minimized or in hidden-fee mode is
                                // taken out and shown now that the operator is answering this
                                // channel.
                                ConfirmPassEvent event = null;
                                synchronized(confirmEventList) {
                                    event = confirmEventList.remove(lastestSession.getSessionId());
                                }
                                if(event != null && event.getPassSession() != null) {
                                    //缓存中的确认事件重新加入确认对话框
                                    event.getPassSession().removeSessionStateChangeListener(confirmListStateListenr);
                                    addToConfirmDilog(event);
                                }
                            }

                            //窗体最小化时还原
                            if(CarparkMainFrame.this.getState() == java.awt.Frame.ICONIFIED) {
                                CarparkMainFrame.this.setState(java.awt.Frame.NORMAL);
                            }
                            //尝试重新显示打开的界面
                            if(lastestSession != null) {
                                final PassSession lastSession = lastestSession;
                                // Showing the confirm event is queued after the dialog has taken
                                // the re-added event, and the session state is checked again
                                // because it may have changed meanwhile.
                                SwingUtilities.invokeLater(new Runnable() {

                                    @Override
                                    public void run() {
                                        if(lastSession != null && lastSession.getSessionState() == SessionState.OPEN_DIALOG) {
                                            //找到该会话对应的确认事件
                                            MainConfirmEvent confirmEvent = MainPassConfirmDialog.getConfirmEventByPassSession(lastSession);
                                            if(confirmEvent != null) {
                                                MainPassConfirmDialog dialog = MainPassConfirmDialog.getMainPassConfirmDialog();
                                                if(dialog != null && dialog.isVisible()) {
                                                    dialog.showMainConfirmEvent(confirmEvent);
                                                }
                                            }
                                        }
                                    }});
                            }

                            //查找通道流程面板和摄像头面板的按钮
                            TopButton mainPassMonitorButton = null;
                            MainPassMonitorPanel monitorPanel = null;
                            TopButton mainCameraMontitorButton = null;
                            List<TopButton>list = CarparkMainFrame.this.topCenterButtons;
                            if(list != null && !list.isEmpty()) {
                                for(TopButton t : list) {
                                    if(t != null && t.panelName != null) {

                                        //定义本地变量，避免使用全局变量
                                        CarparkMainLayerPanel mainLayerPane = CarparkMainFrame.this.layerPanelMap.get(t.panelName);
                                        if(mainLayerPane != null) {
                                            if(mainLayerPane instanceof MainPassMonitorPanel) {
                                                //通道流程面板
                                                monitorPanel = (MainPassMonitorPanel)mainLayerPane;
                                                mainPassMonitorButton = t;
                                            } else if(mainLayerPane instanceof MainCameraMontitorPanel) {
                                                //摄像头面板
                                                mainCameraMontitorButton = t;
                                            }
                                        }
                                    }
                                }
                            }
                            // On the camera panel with an open session on the call channel, the
                            // view is left as it is and only the call flow is shown.
                            if(lastestSession != null && mainCameraMontitorButton != null && CarparkMainFrame.this.selectedToButtonIndex == mainCameraMontitorButton.buttonIndex) {
                                //当前展示有当前放行通道，且在摄像头面板，在摄像头面板上，仅显示流程，不更新通道的展示
                                mainPassMonitorButton = null;
                                monitorPanel = null;
                            }
                            if(mainPassMonitorButton != null && monitorPanel != null) {
                                //找到图标，并且位置不对，则选中新窗口
                                monitorPanel.lockPlay = true;
                                try {
                                    // The index before switching is kept so the hang-up callback
                                    // can return to the panel the user had open.
                                    int restTopButtonIndex = CarparkMainFrame.this.selectedToButtonIndex;
                                    if(restTopButtonIndex != mainPassMonitorButton.buttonIndex) {
                                        //切换到通道流程面板
                                        CarparkMainFrame.this.doSelectTopButton(mainPassMonitorButton.buttonIndex);
                                    }

                                    //记录切换前面板右侧摄像头
                                    KeyValueEntry<String, String>resetRightChannelCamera = monitorPanel.getCurrentSelectCamera(true);
                                    if(trtcCallManager.getChannelNo() != null && trtcCallManager.getChannelNo().length()>0) {
                                        //找到当前呼叫的通道
                                        PassChannel passChannel = ServiceUtil.getServiceContext().getPassChannelManager().getPassChannel(trtcCallManager.getChannelNo());
                                        if(passChannel != null) {
                                            //当前界面摄像头
                                            if(resetRightChannelCamera == null || resetRightChannelCamera.getKey() == null || !resetRightChannelCamera.getKey().equals(passChannel.getChannelNo())) {
                                                //当前没有或者不是该通道的摄像头，切换到呼叫通道的摄像头
                                                Equipment eq = passChannel.getCamera(false);
                                                if(eq != null) {
                                                    monitorPanel.selectCamera(true, passChannel.getChannelNo(), eq.getEquipmentNo());
                                                }
                                            }
                                        }
                                    }

                                    //挂机后重置
                                    hangupCallback = new ResetHangupCallback(restTopButtonIndex,resetRightChannelCamera,monitorPanel);

                                } finally {
                                    //重新播放摄像头
                                    monitorPanel.lockPlay = false;
                                    monitorPanel.doPlayCalmera();
                                }
                            }
                        } catch(Exception ex) {
                            // A failure in restoring the session or switching panels is only
                            // logged, so the call dialog still opens.
                            GuiLog.getLog().warn(ex.getMessage(),ex);
                        }

                        //对话框
                        AcceptCallDialog dialog = AcceptCallDialog.createDialog(CarparkMainFrame.this, videoConstants,
                                voiceConstants, CarparkMainFrame.this.getRootSize(), false,autoAnswer,trtcCallManager,hangupCallback);
                        dialog.setVisible(true);
                    }});
            }
        }
    }

}
