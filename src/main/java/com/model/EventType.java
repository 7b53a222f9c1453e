package com.model;

/**
 * Event kinds. Inserting a constant in the middle shifts the ordinal() of every later one, so
 * append new constants at the end if anything stores or compares ordinals.
 */
public enum EventType {
    Event_Change_Dept, //当前部门


    Event_PushNotify, //推送


    Event_Add_Diary, //新增记录
    Event_Update_Diary,//修改记录
    Event_Update_DiaryDetails, //修改记录详情
    /**
     * Has the same description as the line above but is a separate constant, told apart only by
     * its name.
     */
    Event_Update_Diary_NoJump, //修改记录详情


    Event_Del_Diary_Question, //删除记录问题

    Event_Update_User_Name,     //修改用户昵称
    Event_Update_UserInfo,
    Event_Update_Avater,

    Event_AgendaMsgRead,    //标记消息已读
    Event_Update_Agenda,    //修改安排

    /**
     * Distinct from Event_AgendaMsgRead although both describe marking a message read.
     */
    Event_MsgRead,    //标记消息已读
    Event_Update_Group_Data,    //修改群组信息
    Event_UpdateGroup_Logo, //修改群LOGO
    Event_Update_Group_Msg_num,//修改未读群消息数
    Event_Send_Message,//发送消息
    Event_Update_Record,//修改家长记录状态

    Event_MainParentJoin,//老师新家长加入
    Event_BecomeMainParent,//更新当前用户为主监护人
    Event_LostMainParent,

    Event_JumptToIMTab,//跳转到我的信息tab
    Event_JumptToAgendaTab,//跳转到教务tab

    Event_ImageSelectResSave,//图片选择动态上传listadapter中的图片的保存
    Event_Tags, //标签
    Event_Cart_Count,//购物车数量更新
    Event_Register_Student,//清除学生

    Event_Change_Area,
    Event_UpDate_Area,//刷新用户所在区域

    Event_Search,
    Event_Search_Follow,

    Event_Attendance,//考勤上报

    Event_Video,
    Event_Video_Status,
    Event_Video_Question,
    Event_Video_Barrage,

    Event_DS_Dynamic_Edit,//教育圈动态编辑

    Event_DS_Comment_Edit,//教育圈评论编辑

    Event_DS_Collect, //教育圈收藏
    Event_DS_Collect_Edit, //教育圈收藏编辑

    Event_Album_Add_Photo,//相册添加照片
    Event_Album_Delete_Photo,//相册删除照片
    Event_Album_Add_Album,//相册添加专辑
    Event_Album_Flag_Photo,//相册加旗标
    Event_Album_Appvoral_Point,//相册点赞

    Event_Web_Result,//H5传回的结果


    Event_App_Notice,//APP公告
    Event_App_Update,//APP更新
    Event_App_Maintenance,//APP维护


    Event_Assets_Record_List,//资产申请记录列表
    Event_Assets_Apply_List, //资产申请列表
    Event_Assets_Detail_Status, //资产状态变化

    Event_Atte_Stu_Update,//考勤学生数据切换


    Event_Pmi_List, //家长待办事项列表


    Event_Commentbank_List_Update,//评语银行列表刷新

    Event_TaskBank_List_Update,//任务银行添加完毕刷新列表

    Event_Gift_Receive_List_Update,//收集活动领取列表刷新
}
