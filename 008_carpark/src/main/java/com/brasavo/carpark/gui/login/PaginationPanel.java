/*
 * Shows a row of clickable page tabs and a text label for paged record lists, and turns clicks
 * into page-change requests. init must run first: it builds displayCount+5 PagePanel tabs, placed
 * from the right edge leftwards, and puts the info label at the left. setPagination passes the
 * Pagination to SwingUtil.invokeLater, and setPagination0 then relabels the fixed set of tabs. It
 * gives either one tab per page, or a window of pages with "<", ">", first, last and "..." tabs.
 * Mouse events come from the tab labels, and a click on a numbered tab other than the current page
 * goes to the GotoPageHandler with the page fields cached by the last setPagination0.
 */
package com.brasavo.carpark.gui.login;

import com.brasavo.carpark.gui.SwingUtil;
import com.brasavo.carpark.gui.XYConstraints;
import com.brasavo.carpark.gui.XYLayout;
import com.brasavo.carpark.language.L;
import com.brasavo.carpark.vo.PaginationDisplay;
import com.brasavo.framework.dao.Pagination;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * 分页显示面板
 *
 */
public class PaginationPanel  extends JPanel implements MouseListener{
	private static final long serialVersionUID = -2644434532922875605L;
	/**
	 * 信息标签
	 */
private JLabel infoLabel;
	
	/**
	 * 页签集合
	 */
	private List<PagePanel> pageList;
	
	
	
	/**
	 * 未选择的背景色
	 */
	private Color moveOutBgColor;
	
	/**
	 * 选择时的背景色
	 */
	private Color selectedInBgColor=Color.decode("#42A5F5");
	
	/**
	 * 选择时的字体颜色
	 */
	private Color selectedColor=Color.WHITE;
	
	/**
	 * 未选择页面的字体颜色
	 */
	private Color notSelectedColor=Color.decode("#758697");
	
	/**
	 * 鼠标移上时的字体颜色
	 */
	private Color moveInFontColor=Color.decode("#42A5F5");
	
	/**
	 * Hover background, applied by mouseEntered only to tabs that lead to another page and undone
	 * by mouseExited.
	 */
	private Color moveInBgColor=Color.decode("#F2F4F6");
	
	
	/**
	 * 当前页
	 */
	private int currentPage=1;
	
	/**
	 * 每页大小
	 */
	private int pageSize;
	
	/**
	 * 总记录数
	 */
	private int recordsCount;
	
	/**
	 * 总页数
	 */
	private int totalPages;
	
	
	/**
	 * 边框尺寸
	 */
	private int borderSize=1;
	
	/**
	 * 边框颜色
	 */
	private Color borderColor;
	
	/**
	 * When set above zero before init, replaces the default square tab width (equal to the panel
	 * height).
	 */
	private int initPagePanelWidth;
	
	
	/**
	 * 页签面板
	 *
	 */
	private static class PagePanel extends JPanel
	{
		private static final long serialVersionUID = 1L;

		/**
		 * 页签标签
		 */
		private JLabel pageLabel;
		
		/**
		 * 要跳转到的指定页码
		 */
		private int gotoPage;
		
		/**
		 * The label fills the tab, so mouse events land on pageLabel rather than on the panel.
		 * That is why init registers the listener on the label and getPagePanel walks up to the
		 * parent. A gotoPage of 0 marks a tab that clicks and hover ignore.
		 */
		public PagePanel()
		{
			setLayout(new BorderLayout());
			pageLabel=new JLabel();
			pageLabel.setHorizontalAlignment(JLabel.CENTER);
			add(pageLabel,BorderLayout.CENTER);
		}
		
	}
	
	

	/**
	 * 条目按钮是否可以响应事件
	 */
	private volatile boolean canHandleAction=true;
	
	/**
	 * Leaves pageList and infoLabel null, so init has to be called before setPagination0 runs or
	 * any mouse event is handled.
	 */
	public PaginationPanel()
	{
	}
	
	
	/**
	 * 获取当前可以显示多少页
	 * @return
	 */
	public int getDisplayCount()
	{
		/**
		 * 上一页、下一页、首页、末页和一个"..."
		 */
		return this.pageList.size()-5;
	}
	
	/**
	 * 设置初始的页面面板宽度
	 * @param width
	 */
	public void setInitPagePanelWidth(int width)
	{
		this.initPagePanelWidth=width;
	}
	
	
	
	
	/**
	 * 初始化组件
	 * @param size 自己的尺寸
	 * @param rootSize 根结点尺寸
	 * @param displayCount
	 */
	public void init(Dimension size,Dimension rootSize,int displayCount)
	{
		if (displayCount<=0)
		{
			//至少显示1页内容
			displayCount=1;
		}
		// Snapshot of the panel background at init time, used later to restore tabs after hover or
		// deselection.
		moveOutBgColor=getBackground();
		setLayout(new XYLayout());
		// The five extra slots hold "<", ">", first page, last page and "...". getDisplayCount
		// subtracts them again, so displayCount 5 gives 10 tabs.
		int totalCount=displayCount+5;
		pageList=new ArrayList<PagePanel>(totalCount);
		int height=size.height;
		int width=height;//每个页面面板宽高相等
		if (initPagePanelWidth>0)
		{
			width=initPagePanelWidth;
		}
		
		// Font size scales with the root height: 768 gives 11, and 1080 gives 1080*11/768=15.47,
		// which the cast truncates to 15.
		int fs=(int)(rootSize.getHeight()*11/768);
		Font font=new Font(SwingUtil.getFontFamily(SwingUtil.MIC_YAHEI_BOLD),Font.PLAIN,fs);
		// The first tab sits at the right edge and each later one moves left by width, so pageList
		// index 0 is the rightmost tab. Because height equals size.height, y is always 0.
		int x=size.width-width;
		int y=(size.height-height)/2;
		// borderSize, set next, is root height/768 rounded: 1080 gives 1 and 1536 gives 2.
		borderColor=Color.decode("#DCDCDC");
		//根据现在的屏幕调整显示的边框尺寸
		borderSize=(int)Math.round(rootSize.getHeight()*1/768);
		for (int i=0;i<totalCount;i++)
		{
			PagePanel p=new PagePanel();
			p.setBackground(getBackground());
			p.pageLabel.setFont(font);
			p.pageLabel.addMouseListener(this);
			pageList.add(p);
			add(p,new XYConstraints(x,y,width,height));
			x-=width;
		}
		
		int infofontSize=(int)Math.round(rootSize.getHeight()*12.0/768);
		Font infofont=new Font(SwingUtil.getFontFamily(SwingUtil.MIC_YAHEI_BOLD),Font.PLAIN,infofontSize);
		this.infoLabel=new JLabel();
		infoLabel.setForeground(Color.decode("#222222"));
		infoLabel.setFont(infofont);
		add(infoLabel,new XYConstraints(0,y,size.width-x-5,height));
	}
	
	/**
	 * 设置分页信息
	 * @param pagein 分页对象
	 */
	public void setPagination(final Pagination pagein,final String pageInfo)
	{
		// A null pagination leaves every tab and cached field as it was.
		if (pagein==null)
		{
			return;
		}
		// currentPage only changes when the posted setPagination0 runs, so getCurrentPage called
		// right after this may still return the old page.
		SwingUtil.invokeLater(new Runnable(){

			@Override
			public void run() {
				setPagination0(pagein,pageInfo);
			}
		});
	}

	/**
	 * 设置分页信息
	 * @param pagein 分页对象
	 */
	public void setPagination(final Pagination pagein)
	{
		// A null info text makes setPagination0 write the localized "pageTotal" label followed by
		// the record count.
		setPagination(pagein,null);
	}
	
	
	/**
	 * 获取当前页
	 * @return
	 */
	public int getCurrentPage()
	{
		return this.currentPage;
	}
	
	
	/**
	 * 获取提示Label
	 * @return
	 */
	public JLabel getInfoLable()
	{
		return this.infoLabel;
	}
	/**
	 * 设置分页信息
	 * @param pagein 分页对象
	 */
	private void setPagination0(final Pagination pagein,String inLabel)
	{
		// These cached values are passed back to the GotoPageHandler on each click, together with
		// the requested page.
		this.pageSize=pagein.getPageSize();
		this.recordsCount=(int)pagein.getRecordsCount();
		this.totalPages=pagein.getTotalPages();
		if (inLabel==null)
		{
			infoLabel.setText(L.get("pageTotal")+":"+pagein.getRecordsCount());
		}else
		{
			infoLabel.setText(inLabel);
		}
		
		int cp=pagein.getCurrentPage();
		currentPage=cp;
		int totoalPage=pagein.getTotalPages();
		// When every page fits, tab i shows page totalPages-i. For example, 3 pages with 6 tabs
		// gives the tabs 3,2,1 from the right, and the three left tabs are blank.
		if (totoalPage<=pageList.size())
		{
			int i=0;
			for (int pageIndex=totoalPage;i<pageList.size();i++,pageIndex--)
			{
				PagePanel p=pageList.get(i);
				if (pageIndex>=1)
				{
					p.gotoPage=pageIndex;
					p.pageLabel.setText(String.valueOf(pageIndex));
					// Every tab gets top, left and bottom lines, but only the rightmost (i==0)
					// gets a right line, so neighbours share one divider.
					p.setBorder(BorderFactory.createMatteBorder(borderSize, borderSize, borderSize, (i==0?borderSize:0), borderColor));
					if (pageIndex==cp)
					{
						//设置当前页的显示颜色
						p.pageLabel.setForeground(selectedColor);
						p.setBackground(selectedInBgColor);
						p.pageLabel.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
					}else
					{
						p.pageLabel.setForeground(notSelectedColor);
						p.setBackground(moveOutBgColor);
						p.pageLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
					}
				}else
				{
					//该页签不显示
					p.setBackground(getBackground());
					// gotoPage 0 makes mouseClicked, mouseEntered and mouseExited ignore this
					// blank tab.
					p.gotoPage=0;
					p.pageLabel.setText(null);
					p.pageLabel.setToolTipText(null);
					p.setBorder(BorderFactory.createEmptyBorder());
					p.pageLabel.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
				}
			}
		}else
		{
			// Too many pages, so a window is used: PaginationDisplay, given the count of numbered
			// slots, supplies the page range min..max through getShowDisplay.
			PaginationDisplay displayCount=new PaginationDisplay(pagein,pageList.size()-5);
			/**
			 * 总共需要显示的页数
			 */
			int pageCount=pageList.size();
			/**
			 * 数组的值为要显示的页签：-1为上一页"<"，-2为下一页">"，-3为"..."，>0为实际页码
			 * 页签面板是从右向左排列的，所以显示时按数组倒序取值
			 */
			int[] slots=new int[pageCount];
			/**
			 * 当前已经填充了前面几个,下一个填充的脚标是slots[leftIndex]
			 */
			int leftIndex=0;
			/**
			 * 右侧下一个填充的脚标,slots[rightIndex]
			 */
			int rightIndex=pageCount-1;
			// ">" fills the rightmost slot and "<" the leftmost, each only when the Pagination
			// reports that a next or previous page exists.
			if (pagein.isHaveNext())
			{
				slots[rightIndex--]=-2;
			}
			if (pagein.isHavePrevious())
			{
				slots[leftIndex++]=-1;
			}
			int[] showPages=displayCount.getShowDisplay();
			//展示的页码区间
			int min=showPages[0],max=showPages[showPages.length-1];
			// If max is one short of the last page, it becomes the last page, so no "..." appears
			// that would hide nothing (19 of 20 becomes 20).
			if (max>totoalPage || max==totoalPage-1)
			{
				max=totoalPage;
			}
			// Page 1 gets its own slot when the window does not start at 1. There is no leading
			// "...", so any gap after 1 is shown without a marker.
			if (min>1)
			{
				slots[leftIndex++]=1;
			}
			if (max<totoalPage)
			{
				slots[rightIndex--]=totoalPage;
				slots[rightIndex--]=-3;
			}
			// Slots still free between the two ends, clamped at zero so that no filling loop runs.
			int remainCount=rightIndex-leftIndex+1;
			if (remainCount<0)
			{
				remainCount=0;
			}
			int range=max-min+1;
			if (range<0)
			{
				range=0;
			}
			if (remainCount>0)
			{
				// Here the window is near the end and there are more free slots than window pages,
				// so the slots fill from the right going down from max. Example: 20 pages, current
				// 20, window 16..20, 10 tabs. The slots become <,1 and leave 8 free, and 23>18, so
				// the result is <,1,13..20.
				if(remainCount>range && max+remainCount-range>totoalPage-2)
				{
					//剩余位置从右侧起按递减的页码填充
					while (rightIndex>=leftIndex)
					{
						slots[rightIndex--]=max--;
					}
				}else
				{
					// Otherwise the slots fill from the left going up from min. Example: 20 pages,
					// current 10, window 8..12, 10 tabs gives <,1,8,9,10,11,12,...,20,>.
					while (leftIndex<=rightIndex)
					{
						slots[leftIndex++]=min++;
					}
				}
			}
			
			// slots run left to right but pageList runs right to left, so tab i reads
			// slots[pageCount-1-i].
			for (int i=0,j=pageCount-1;i<pageCount;i++,j--)
			{
				PagePanel p=pageList.get(i);
				int v=slots[j];
				if (v==-3)
				{
					p.gotoPage=0;
					p.pageLabel.setText("...");
					p.pageLabel.setToolTipText(null);
					p.pageLabel.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
				}else if(v==-1)
				{
					// "<" and ">" go to the neighbours of the current page, cp-1 and cp+1.
					p.gotoPage=cp-1;
					p.pageLabel.setText("<");
					p.pageLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
				}else if (v==-2)
				{
					p.gotoPage=cp+1;
					p.pageLabel.setText(">");
					p.pageLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
				}else
				{
					p.gotoPage=v;
					p.pageLabel.setText(String.valueOf(v));
					if (v!=cp)
					{
						p.pageLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
					}
				}
				// Only a numbered tab can equal cp, because the marker values are negative. It is
				// highlighted and its cursor is reset, which overrides any hand cursor left from
				// an earlier layout.
				if (v==cp)
				{
					p.pageLabel.setForeground(selectedColor);
					p.setBackground(selectedInBgColor);
					p.pageLabel.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
				}else
				{
					p.pageLabel.setForeground(notSelectedColor);
					p.setBackground(moveOutBgColor);
				}
				p.setBorder( BorderFactory.createMatteBorder(borderSize, borderSize, borderSize, (i==0?borderSize:0), borderColor));
			}
		}
	}
	
	/**
	 * 处理页面跳转动作
	 */
	private GotoPageHandler gotoPageHandler;
	
	/**
	 * 获取页面跳转动作处理器
	 * @return
	 */
	public GotoPageHandler getGotoPageHandler()
	{
		return this.gotoPageHandler;
	}
	
	/**
	 * 设置页面跳转动作处理器
	 * @param h
	 * @see GotoPageHandler
	 */
	public void setGotoPageHandler(GotoPageHandler h)
	{
		this.gotoPageHandler=h;
	}

	
	/**
	 * 是否能处理事件
	 * @return
	 */
	public boolean isCanHandleAction() {
		return canHandleAction;
	}

	/**
	 * 设置是否能处理事件
	 * @param canHandleAction
	 */
	public void setCanHandleAction(boolean canHandleAction) {
		this.canHandleAction = canHandleAction;
	}

	/**
	 * Clicks while disabled, on blank or "..." tabs (gotoPage 0), or on the current page do
	 * nothing. Otherwise the cached page data goes to the handler.
	 */
	@Override
	public void mouseClicked(MouseEvent e) {
		if (!this.canHandleAction)
		{
			return;
		}
		PagePanel pp=getPagePanel(e);
		if (pp==null)
		{
			return;
		}
		if (pp.gotoPage<=0 || pp.gotoPage==currentPage)
		{
			//当前页
			return;
		}
		// The handler is read once, so a concurrent setGotoPageHandler cannot change it between
		// the null check and the call.
		GotoPageHandler h=this.gotoPageHandler;
		if (h!=null)
		{
			h.gotoPage(pp.gotoPage, pageSize, recordsCount, currentPage, totalPages);
		}
	}

	/**
	 * Press and release are not used, because navigation happens on click.
	 */
	@Override
	public void mousePressed(MouseEvent e) {
		
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		
	}

	/**
	 * 获取鼠标事件所在的page面板
	 * @param e
	 */
	private PagePanel getPagePanel(MouseEvent e)
	{
		if (e==null)
		{
			return null;
		}
		Object source=e.getSource();
		if (source==null)
		{
			return null;
		}
		// Listeners are attached to the labels, so the source is usually a JLabel whose parent is
		// the PagePanel. Any other source yields null.
		if (source instanceof PagePanel)
		{
			return (PagePanel)source;
		}
		if (source instanceof Component)
		{
			Component p=((Component)source).getParent();
			if (p!=null)
			{
				if (p instanceof PagePanel)
				{
					return (PagePanel)p;
				}
			}
		}
		return null;
	}
	
	/**
	 * Hover styling applies only to tabs that have text and lead to a page other than the current
	 * one, so "...", blank and selected tabs keep their look.
	 */
	@Override
	public void mouseEntered(MouseEvent e) {
		if (!this.canHandleAction)
		{
			return;
		}
		PagePanel pp=getPagePanel(e);
		if (pp!=null)
		{
			String txt=pp.pageLabel.getText();
			if (txt!=null && txt.length()>0)
			{
				if (pp.gotoPage>0)
				{
					if (pp.gotoPage!=currentPage)
					{
						pp.setBackground(moveInBgColor);
						pp.pageLabel.setForeground(moveInFontColor);
					}
				}
			}
		}
	}

	/**
	 * Restores the unselected colours, using the same rules as mouseEntered so that only tabs that
	 * were hover-styled are reset.
	 */
	@Override
	public void mouseExited(MouseEvent e) {
		if (!this.canHandleAction)
		{
			return;
		}
		if (canHandleAction)
		{
			PagePanel pp=getPagePanel(e);
			if (pp!=null)
			{
				String txt=pp.pageLabel.getText();
				if (txt!=null && txt.length()>0)
				{
					if (pp.gotoPage>0)
					{
						if (pp.gotoPage!=currentPage)
						{
							pp.setBackground(moveOutBgColor);
							pp.pageLabel.setForeground(notSelectedColor);
						}
					}
				}
			}
		}
	}
}
