package com.melterio.FASTcloud;

public final class R {
    public static final class attr {
    }
    public static final class style {
        public static final int Theme_Transparent=0x7f080000;
    }
    public static final class string {
        public static final int ICWebViewClient=0x7f060004;
        public static final int app_name=0x7f060005;
        public static final int cancelIcon=0x7f060007;
        public static final int emptyFolderIcon=0x7f060008;
        public static final int fdPickIcon=0x7f060006;
        public static final int fileBrowserActivity=0x7f060002;
        public static final int fileUtilInterface=0x7f060000;
        public static final int imageViewerActivity=0x7f060003;
        public static final int netUtilInterface=0x7f060001;
    }
    public static final class xml {
        public static final int config=0x7f040000;
    }
    public static final class layout {
        public static final int file_browser=0x7f030000;
        public static final int file_browser_empty_list=0x7f030001;
        public static final int file_browser_row=0x7f030002;
        public static final int image_viewer=0x7f030003;
        public static final int main=0x7f030004;
    }
    public static final class id {
        public static final int cancel=0x7f090000;
        public static final int cancelEqualizer=0x7f090001;
        public static final int done=0x7f090003;
        public static final int doneDivider=0x7f090004;
        public static final int emptyDirectory=0x7f090006;
        public static final int emptyRowItem=0x7f090005;
        public static final int emptyText=0x7f090007;
        public static final int fd_icon=0x7f090009;
        public static final int fd_info=0x7f09000c;
        public static final int fd_last_modified=0x7f09000b;
        public static final int fd_name=0x7f09000a;
        public static final int fd_pick=0x7f090008;
        public static final int headerLabel=0x7f090002;
        public static final int imageViewer=0x7f09000d;
        public static final int imgDisplay=0x7f09000e;
    }
    public static final class drawable {
        public static final int app_info=0x7f020000;
        public static final int directory_icon=0x7f020001;
        public static final int file_icon=0x7f020002;
        public static final int icon=0x7f020003;
        public static final int row_backround_selector=0x7f020004;
        public static final int splash=0x7f020005;
    }
    public static final class dimen {
        public static final int cancelIconSize=0x7f070002;
        public static final int cancelWidth=0x7f070001;
        public static final int doneHeight=0x7f070005;
        public static final int emptyDirectoryIconSize=0x7f070014;
        public static final int emptyDirectoryTextSize=0x7f070015;
        public static final int fdIconHeight=0x7f07000c;
        public static final int fdIconMarginTop=0x7f07000d;
        public static final int fdIconWidth=0x7f07000b;
        public static final int fdInfoTextSize=0x7f070013;
        public static final int fdLastModifiedTextSize=0x7f070012;
        public static final int fdNameMarginLeft=0x7f07000e;
        public static final int fdNameMarginRight=0x7f07000f;
        public static final int fdNameMarginTop=0x7f070010;
        public static final int fdNameTextSize=0x7f070011;
        public static final int fdPickIconSize=0x7f07000a;
        public static final int fdPickMarginLeft=0x7f070008;
        public static final int fdPickMarginRight=0x7f070009;
        public static final int fdPickMarginTop=0x7f070007;
        public static final int headerHeight=0x7f070000;
        public static final int headerLabelTextSize=0x7f070003;
        public static final int listViewDividerHeight=0x7f070004;
        public static final int rowItemSize=0x7f070006;
    }
    public static final class color {
        public static final int cancelIconColor=0x7f050001;
        public static final int dividerColor=0x7f050005;
        public static final int doneButtonDisableColor=0x7f05000a;
        public static final int doneButtonEnableColor=0x7f05000b;
        public static final int doneDividerColor=0x7f05000c;
        public static final int doneTextDisableColor=0x7f050008;
        public static final int doneTextEnableColor=0x7f050009;
        public static final int emptyDirectoryIconColor=0x7f050011;
        public static final int emptyDirectoryTextColor=0x7f050012;
        public static final int fdInfoColor=0x7f05000f;
        public static final int fdLastModifiedColor=0x7f050010;
        public static final int fdNameColor=0x7f050006;
        public static final int fdPickPickedIconColor=0x7f05000d;
        public static final int fdPickUnpickedIconColor=0x7f05000e;
        public static final int headerColor=0x7f050000;
        public static final int headerLabelColor=0x7f050007;
        public static final int pick_icon_color_selector=0x7f050013;
        public static final int rootColor=0x7f050004;
        public static final int rowColor=0x7f050002;
        public static final int selectedRowColor=0x7f050003;
    }
}
