package com.pririvia.luping.ui.act

class LibVideoDetailAct : BKActivity() {

}
