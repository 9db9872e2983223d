/*
 * Holds JavaScript sources as Java strings, meant to run inside loaded web pages. Each script
 * inspects the page's DOM and reports any video it finds by calling methods on a global
 * FBDownloader object it expects the page context to provide. The class itself runs nothing; it
 * only exposes the strings.
 */
package com.fenrelor.video.downloader.Util;

public final class Script {
    /**
     * Builds a right-aligned block holding a link with an icon and the text Download, then looks
     * up elements by a fixed class selector and by a permalink view id. If that id exists, it
     * passes the first match's videoID, dashManifest and thumbnail style to processVideo.
     * Otherwise it calls hideDownloadBtn; then, for each match whose parent's last child lacks the
     * download_button marker, it copies those attributes onto the block, appends it and adds a
     * click handler that reads them at click time and calls processFeedVideo. The marker stops
     * repeated runs from adding extra buttons.
     */
    public static String FACEBOOD_DOWNLOAD_SCRIPT =
            "console.log('FACEBOOD_DOWNLOAD_SCRIPT');"+
                "var down_div = document.createElement(\"div\");\n" +
                "    down_div.style.textAlign = 'right';\n" +
                "    down_div.style.backgroundColor = 'transparent';\n" +
                "    down_div.style.margin = '10px 10px';\n" +
                "var button = document.createElement(\"a\");\n" +
                "    button.style.color = '#fff';\n" +
                "    button.style.backgroundColor = '#3b5998';\n" +
                "    button.style.borderRadius = '3px';\n" +
                "    button.style.padding = '5px';\n" +
                "var span = document.createElement(\"span\");\n" +
                "    span.style.fontSize = '16px';\n" +
                "    span.style.display = 'inline-block';\n" +
                "    span.style.marginLeft = '10px';\n" +
                "    span.style.verticalAlign = 'middle';\n" +
                "var node = document.createTextNode(\"Download\");\n" +
                "span.appendChild(node);\n" +
                "var img = document.createElement(\"img\");\n" +
                "    img.style.verticalAlign = 'middle';\n" +
                "    img.width = 16;\n" +
                "    img.height = 16;\n" +
                "    img.src = \"https://png.icons8.com/metro/1600/download.png\";\n" +
                "    button.appendChild(img);\n" +
                "    button.appendChild(span);\n" +
                "down_div.appendChild(button);\n" +
                "var coverEls = document.querySelectorAll('._53mw');" +
                "var coverDetailEls = document.querySelectorAll('#m_story_permalink_view');" +
                "console.log('------------coverDetailEls.length-------------- ' + coverDetailEls.length);" +
                "if(coverDetailEls.length > 0){" +
                "    console.log('-------Detail Page----------');" +
                "    var item = coverEls[0];" +
                "    var thumb = item.getElementsByClassName('img _lt3')[0].getAttribute('style');" +
                "    var dataStore = item.getAttribute('data-store');" +
                "    var jsonData = JSON.parse(item.getAttribute('data-store'));" +
                "    FBDownloader.processVideo(jsonData.videoID, jsonData.dashManifest, thumb);" +
                "} else{" +
                "    console.log('-------Home Page----------');" +
                "    FBDownloader.hideDownloadBtn();" +
                "for(var i=0; i<coverEls.length; i++){" +
                "    var item = coverEls[i];" +
                "   item.style.background = 'transparent';" +
                "    console.log('----------item children length---------   ' + item.children.length);" +
                "    if(item.parentNode.children[item.parentNode.children.length - 1].getAttribute('btn_type') == 'download_button') continue;" +
                "    down_div.setAttribute('btn_type','download_button');" +
                "    down_div.setAttribute('thumbnail',item.getElementsByClassName('img _lt3')[0].getAttribute('style'));" +
                "    down_div.setAttribute('data-store',item.getAttribute('data-store'));" +
                "    console.log('----------down_div---------   ' + down_div.getAttribute('data-store'));" +
                "    item.parentNode.appendChild(down_div);" +
                "    down_div.addEventListener('click',function(e){" +
                "       var thumb = this.getAttribute('thumbnail');" +
                "       var dataStore = this.getAttribute('data-store');" +
                "       var jsonData = JSON.parse(this.getAttribute('data-store'));" +
                "       FBDownloader.processFeedVideo(jsonData.videoID, jsonData.dashManifest, thumb);" +
                "    })" +
                "}}";

    /**
     * Acts only when the address contains the Instagram post path. There, if the first video
     * element has type video/mp4, it passes the video's src and poster, the page title and the
     * address to processInstagramVideo, with a final '1' when the address contains GIF and '0'
     * otherwise. Any other page gets hideTwitterVideo. The try/catch swallows every error, so a
     * page with no video element ends the script silently.
     */
    public static String INSTAGRAM_SCRIPT =
            "try {" +
                "   var siteurl = document.location.href;" +
                "   console.log('Current Site URL : ' + siteurl);" +
                "   var items = document.getElementsByTagName('video');" +
                "   if(siteurl.indexOf('https://www.instagram.com/p/') != -1){" +
                "       console.log('Detail Page');" +
                "       if (items[0].getAttribute('type') == 'video/mp4'){" +
                "           var videoLink = items[0].getAttribute('src');" +
                "           var thumbLink = items[0].getAttribute('poster');" +
                "           var title = document.getElementsByTagName('title')[0].text;" +
                "           if(siteurl.indexOf('GIF') == -1) {" +
                "           FBDownloader.processInstagramVideo(videoLink, thumbLink, title, siteurl,'0');" +
                "}           else {" +
                "           FBDownloader.processInstagramVideo(videoLink, thumbLink, title, siteurl,'1');" +
                "}       }" +
                "   }else{" +
                "       FBDownloader.hideTwitterVideo();" +
                "   }" +
                "}catch(e){}";


            /**
             * Requires both the mobile Twitter host and status in the address. It reads the
             * duration text from the first element with the long class list before looking for a
             * video, so if that element is absent the lookup throws and the catch ends the script
             * without any call. Otherwise it follows the Instagram steps and also passes the
             * duration to processTwitterVideo. Other pages get hideTwitterVideo.
             */
            public static String TWITTER_SCRIPT =
            "try {" +
                "   var siteurl = document.location.href;" +
                "   console.log('Current Site URL : ' + siteurl);" +

                "   if(siteurl.indexOf('mobile.twitter.com') != -1 && siteurl.indexOf('status') != -1){" +
                "       console.log('Detail Page');" +
                "       var duration = document.getElementsByClassName('rn-13yce4e rn-fnigne rn-ndvcnb rn-gxnn5r rn-deolkf rn-jwli3a rn-1471scf rn-14xgk7a rn-1enofrn rn-o11vmf rn-ebii48 rn-16dba41 rn-1o9f8vr rn-1mnahxq rn-61z16t rn-p1pxzi rn-11wrixw rn-bcqeeo rn-wk8lta rn-9aemit rn-1mdbw0j rn-gy4na3 rn-q4m81j rn-bauka4 rn-q42fyq rn-qvutc0')[0].innerText;" +
                "       var items = document.getElementsByTagName('video');" +
                "       var title = document.getElementsByTagName('title')[0].text;" +
                "       if (items[0].getAttribute('type') == 'video/mp4'){" +
                "           var videoLink = items[0].getAttribute('src');" +
                "           var thumbLink = items[0].getAttribute('poster');" +
                "           if(siteurl.indexOf('GIF') == -1) {" +
                "           FBDownloader.processTwitterVideo(videoLink, thumbLink, title, siteurl,duration,'0');" +
                "}           else {" +
                "           FBDownloader.processTwitterVideo(videoLink, thumbLink, title, siteurl,duration,'1');" +
                "}       }" +
                "   }else{" +
                "       FBDownloader.hideTwitterVideo();" +
                "   }" +
                "}catch(e){}";
    /**
     * The private constructor blocks instantiation. The strings are public static and not final,
     * so any code can replace a script at run time.
     */
    private Script() { }
}
