package com.calberio.ai.campaign;

/** 
 * 活动动态视图类型
 *
 */
enum CampaignViewType{
    /**
     * Selects which view CampaignDetailFragment builds in onCreate.
     */
    Type_CampDetail,/** 活动介绍 */
    Type_CampMember /** 班级成员 */
}
