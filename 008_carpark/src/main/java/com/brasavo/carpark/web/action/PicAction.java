/*
 * Serves car park pictures over HTTP: stored record pictures, pictures uploaded under a parsed
 * upload token, and resizable skin images. Downloads stream in 8 KB chunks. When a stored picture
 * can't be served, the optional "no_pic" skin image or a 404 takes its place, and upload failures
 * are reported as "error:" text.
 */
package com.brasavo.carpark.web.action;

import com.brasavo.carpark.PathFinder;
import com.brasavo.carpark.gui.util.CarparkGuiSkinUtil;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.RecordSaveService;
import com.brasavo.carpark.vo.UploadPicToken;
import com.brasavo.carpark.web.WebLog;
import com.brasavo.framework.BytesTool;
import com.brasavo.framework.http.MimeType;
import com.brasavo.framework.web.Action;
import com.brasavo.framework.web.Path;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

@Action
public class PicAction {
	
	/**
	 * The path parameter is decompressed into a database picture path, which RecordSaveService
	 * maps to a local file. An empty parameter, a missing file or any exception on the way leads
	 * to showPicNotFound.
	 */
	@Path("/obtainlocalpic.action")
	public void obtainlocalpic0(HttpServletRequest request, 
			HttpServletResponse response) throws Exception {
		String picPath=request.getParameter("path");
		if(picPath==null || picPath.isEmpty()){
			showPicNotFound(request, response);
			return;
		}
		try{
			byte[] bytes=BytesTool.unCompress(picPath);
			String dbpath=new String(bytes,"UTF-8");
			RecordSaveService recordSaveService=ServiceUtil.getServiceContext().getService(RecordSaveService.class);
			String path=recordSaveService.getLocalPicPath(dbpath);
			File localFile=new File(path);
			if( localFile.exists() && localFile.isFile()){
				// The MIME type is taken from the resolved local path, not from the database path.
				String mime=MimeType.getByFilename(path);
				response.setContentType(mime);
				OutputStream os=null;
				try{
					InputStream is = new FileInputStream(localFile);
					try{
						os=response.getOutputStream();
						byte[] buff=new byte[8192];
						int read;
						while( (read=is.read(buff))!=-1){
							os.write(buff, 0, read);
						}
					}finally{
						is.close();
					}
				}finally{
					if(os!=null)
						os.close();
				}
			}else{
				showPicNotFound(request, response);
			}
		}catch(Exception ex){
			showPicNotFound(request, response);
		}
	}
	
	/**
	 * Only showNoPic=1 turns on the placeholder, which the client receives as a JPEG. Any other
	 * value, or a skin with no "no_pic" image, gets 404.
	 */
	private void showPicNotFound(HttpServletRequest request, 
			HttpServletResponse response) throws Exception{
		boolean showNopic="1".equals(request.getParameter("showNoPic"));
		if(showNopic){
			BufferedImage image=CarparkGuiSkinUtil.getCarparkGuiSkin(). newBufferedImage("no_pic");
			if(image != null){
				response.setContentType("image/jpeg");
				OutputStream out = response.getOutputStream();
				ImageIO.write(image, "JPEG", out);
				out.close();
			}else{
				response.sendError(404);
			}
		}else{
			response.sendError(404);
		}
	}
	
	/**
	 * Saves an uploaded picture to the path named in the upload token, under the local picture
	 * dir. The token must parse, name a host that is in the host cache, and carry a non-empty save
	 * path.
	 */
	@Path("/uploadlocalpic.action")
	public void uploadPic(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		try{
			final String FORM_PARAM_NAME="upToken";
			String upToken=request.getParameter(FORM_PARAM_NAME);
			if(upToken==null || upToken.length()==0){
				printError(response, "The token is missing");
				return;
			}
			UploadPicToken token=UploadPicToken.parseToken(upToken);
			if(token==null){
				printError(response, "Invalid token");
				return;
			}
			if(ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap().get(token.getHostNo())==null){
				printError(response, new StringBuilder("Invalid host: ").append(token.getHostNo()).toString());
				return;
			}
			if(token.getSavePath()==null || token.getSavePath().length()==0){
				printError(response, "Invalid token");
				return;
			}
			// 创建一个基于硬盘的FileItem工厂
			DiskFileItemFactory factory = new DiskFileItemFactory();
			// 创建一个新的文件上传处理程序
			ServletFileUpload upload = new ServletFileUpload(factory);
			// 设置文件上传最大值（20M）
			upload.setSizeMax(1024L * 1024L * 20L);
			
			boolean uploadSuccess=false;
			// 解析请求
			List<?> fileItemList = upload.parseRequest(request);
			Iterator<?> it = fileItemList.iterator();
			while(it.hasNext()){
				FileItem fileItem=(FileItem)it.next();
				// Every file part is written to the same target, so with several file parts the
				// last one written is what stays on disk.
				if(!fileItem.isFormField()){// 是文件内容
					File targetFile=new File(PathFinder.findLocalPicDir(),token.getSavePath());
					
					File pf=targetFile.getParentFile();
					// Missing parent directories are created first, so a nested save path such as
					// "a/b/c.jpg" can be written.
					if(!pf.exists() || !pf.isDirectory()){
						pf.mkdirs();
					}
					
					fileItem.write(targetFile);// 保存文件内容
					
					uploadSuccess=true;
				}
			}
			try{
				response.setContentType("text/html");
		        response.setCharacterEncoding("UTF-8");
		        PrintWriter httpWriter = response.getWriter();
		        // The body is "upload:false" when the request held no file part.
		        httpWriter.print(new StringBuilder("upload:").append(uploadSuccess).toString());
		        httpWriter.close();
			}catch(Exception ex){
				WebLog.getLog().warn("", ex);
			}
			
		} catch(Throwable e){
			printError(response, e.getMessage());
			WebLog.getLog().warn("", e);
		}
		
	}
	
	/**
	 * Serves a named skin image. The skin reports the image's own extension through the exten
	 * builder. An "ext" parameter overrides it, and an empty or unknown extension falls back to
	 * png. An unknown name ends the request with an empty body.
	 */
	@Path("/getSystemImage.action")
	public void getSystemImage(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String name=request.getParameter("name");
		StringBuilder exten=new StringBuilder();
		InputStream is=CarparkGuiSkinUtil.getCarparkGuiSkin().obtainImageInput(name, exten);
		if(is==null){
			return;
		}
		final String defaultMime="image/png";
		String ext=request.getParameter("ext");
		if(ext==null || ext.length()==0){
			ext=exten.toString();
		}
		String contentType;
		if(ext==null || ext.length()==0){
			contentType=defaultMime;
			ext="png";
		}else{
			contentType=MimeType.get(ext, null);
			if(contentType==null || contentType.length()==0){
				contentType=defaultMime;
				ext="png";
			}
		}
		
		response.setContentType(contentType);
		
		try{
			String w=request.getParameter("w");
			String h=request.getParameter("h");
			int width=0;
			int height=0;
			if(w!=null && w.length()>0){
				width=Integer.parseInt(w);
			}
			if(h!=null && h.length()>0){
				height=Integer.parseInt(h);
			}
			// Resizing happens only when both w and h are positive, so w=100 with no h streams the
			// original bytes. A w or h that is not a number also falls through to the raw copy.
			if(width>0 && height> 0){
				BufferedImage image;
				try{
					image=ImageIO.read(is);
				}catch(Exception ex){
					return;
				}finally{
					is.close();
				}
				// If resizing fails, the decoded image is written at its original size.
				try{
				   image=CarparkGuiSkinUtil.resizeImage(image, width, height);
				}catch(Exception ex){
					
				}
				OutputStream out = response.getOutputStream();
				try{
					ImageIO.write(image, ext, out);
				}finally{
					out.close();
				}
				return;
			}
		}catch(Exception ex){
			
		}
		OutputStream os=null;
		try{
			try{
				os=response.getOutputStream();
				byte[] buff=new byte[8192];
				int read=0;
				while( (read=is.read(buff))!=-1){
					os.write(buff, 0, read);
				}
			}finally{
				is.close();
			}
		}finally{
			if(os!=null)
				os.close();
		}
		
	}
	
	/**
	 * Reports an error as text. A null message prints "error:null", because StringBuilder appends
	 * null as that word.
	 */
	private void printError(HttpServletResponse response,String errmsg){
		try{
			response.setContentType("text/html");
	        response.setCharacterEncoding("UTF-8");
	        PrintWriter httpWriter = response.getWriter();
	        httpWriter.println(new StringBuilder("error:").append(errmsg).toString());
	        httpWriter.close();
		}catch(Exception ex){
			WebLog.getLog().warn("", ex);
		}
	}
}
